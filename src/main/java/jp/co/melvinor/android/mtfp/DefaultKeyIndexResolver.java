/*
 * Resolves any token, null included, to 256 without reading it; LicenseValidator reports that
 * value.
 */
package jp.co.melvinor.android.mtfp;

public class DefaultKeyIndexResolver implements KeyIndexResolver
{

	@Override
	public int resolveIndex(final String token)
	{
		return 256;
	}
}
