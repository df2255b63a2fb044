package jp.co.melvinor.android.mtfp;

/**
 * Every method here is empty; nothing is ever printed.
 */
class DebugLog
{
	public static void verbose(String tag, String message)
	{
	}

	public static void debug(String tag, String message)
	{
	}

	public static void info(String tag, String message)
	{
	}

	public static void warning(String tag, String message)
	{
	}

}
