/*
 * Records build identity constants: a debug flag copied from DebugFlags, the package name, branch,
 * build type, version code and version name.
 */
package jp.co.melvinor.android.mtfp;

public final class AppInfo
{
	public static final boolean IS_DEBUG = DebugFlags.DEBUG_BUILD;

	public static final String PACKAGE_NAME = "jp.co.melvinor.gyakusai5en";
	public static final String BRANCH_NAME = "master";
	public static final String BUILD_TYPE = "dist_eng";
	public static final int VERSION_CODE = 18;
	public static final String VERSION_NAME = "1.00.02";
}
