/*
 * Checked exception with an optional message; LicenseValidator catches it around signature
 * decoding and treats it as an invalid response.
 */
package jp.co.melvinor.android.mtfp;

public class LicenseCheckException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicenseCheckException()
	{
	}

	public LicenseCheckException(final String s)
	{
		super(s);
	}

}
