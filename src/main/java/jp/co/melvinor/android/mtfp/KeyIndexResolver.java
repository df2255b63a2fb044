/*
 * Declares one method that maps a string token to an int index.
 */
package jp.co.melvinor.android.mtfp;

public interface KeyIndexResolver
{
	public abstract int resolveIndex(String token);
}
