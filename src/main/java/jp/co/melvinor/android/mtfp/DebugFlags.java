/*
 * Fixed build switches; in this build debug is off and release is on.
 */
package jp.co.melvinor.android.mtfp;

public final class DebugFlags
{
	public static final boolean DEBUG_BUILD = false;
	public static final boolean RELEASE_BUILD = true;
}
