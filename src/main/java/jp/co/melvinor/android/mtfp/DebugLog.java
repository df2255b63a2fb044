package jp.co.melvinor.android.mtfp;

/**
 * Every method here only reads a build flag; nothing is ever printed.
 */
class DebugLog
{
	public static void verbose(String tag, String message)
	{
		boolean enabled = DebugFlags.DEBUG_BUILD;
	}

	public static void debug(String tag, String message)
	{
		boolean enabled = DebugFlags.DEBUG_BUILD;
	}

	public static void info(String tag, String message)
	{
		boolean enabled = DebugFlags.DEBUG_BUILD;
	}

	public static void warning(String tag, String message)
	{
		boolean enabled = DebugFlags.DEBUG_BUILD;
	}

}
