/*
 * Wraps android.util.Log so each level writes only when LicenseConfig.DEBUG_ENABLED is true; that
 * constant is false here, so every call does nothing.
 */
package jp.co.melvinor.android.mtfp;

class Log
{
	/**
	 * Copied once so all five methods share one switch.
	 */
	private static final boolean DEBUG_ENABLED = LicenseConfig.DEBUG_ENABLED;

	public static void verbose(String tag, String message)
	{
		if (DEBUG_ENABLED)
		{
			android.util.Log.v(tag, message);
		}
	}

	public static void debug(String tag, String message)
	{
		if (DEBUG_ENABLED)
		{
			android.util.Log.d(tag, message);
		}
	}

	public static void info(String tag, String message)
	{
		if (DEBUG_ENABLED)
		{
			android.util.Log.i(tag, message);
		}
	}

	public static void warning(String tag, String message)
	{
		if (DEBUG_ENABLED)
		{
			android.util.Log.w(tag, message);
		}
	}

	public static void error(String tag, String message)
	{
		if (DEBUG_ENABLED)
		{
			android.util.Log.e(tag, message);
		}
	}
}
