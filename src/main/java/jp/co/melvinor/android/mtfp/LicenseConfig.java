/*
 * Holds fixed licensing settings: a debug switch tied to the build flag, a default value, minute
 * counts for a day and a week, a key string, a seed string and a salt array.
 */
package jp.co.melvinor.android.mtfp;

public class LicenseConfig
{
	/**
	 * Follows DebugFlags.DEBUG_BUILD, so it is false here, and Log, which reads it, prints
	 * nothing.
	 */
	public static final boolean DEBUG_ENABLED = DebugFlags.DEBUG_BUILD;
	public static final int DEFAULT_VALUE = 0;
	/**
	 * Evaluates to 1440.
	 */
	public static final int MINUTES_PER_DAY = 60 * 24;
	/**
	 * Evaluates to 10080, seven times MINUTES_PER_DAY.
	 */
	public static final int MINUTES_PER_WEEK = 60 * 24 * 7;
	public static final String PUBLIC_KEY_BASE64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoO7Yb/tayrgDORzljTSJ9BJb7Qqog/2ZyEfiZxWriZmobu5pt1VH5+P+tYq59tiw6Ys9jHCSc7JYZtnYVidCQMr0DpfK/qwA8FJJsWdMaqb3iXTLp8F0T4V47b5NqWoVj4I17PgPPhyMzygj61eF1rYx2iPbf7PJeDAwp8pxqOKtF6SpzDnBSiauJM7uKX4zIr0wDSnChU6THAlss3C0EzTgbqet7Etbyy2UskOJacjMkc/OvWKyU6tyN/I30HZ6xL5qhmAVSQ01UaNk3jMG3Vp287ikBboX80YAYBtghKXcM2fKjlcbEORowsHFbZSPnViDOxdMrWKTEo9klPx+rwIDAQAB";
	public static final String KEY_SEED = "ZXDUmkGHcyUTikXEVXVarpnny6g4ThL";
	public static final byte[] SALT_BYTES = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private LicenseConfig()
	{
	}
}
