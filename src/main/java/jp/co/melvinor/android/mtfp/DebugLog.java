package jp.co.melvinor.android.mtfp;

/**
 * Every method here only reads a build flag; nothing is ever printed.
 */
class DebugLog
{
	public static void verbose(String tag, String message)
	{
		boolean enabled = MtBuildMode.DEBUG_LOG_ENABLED;
	}

	public static void debug(String tag, String message)
	{
		boolean enabled = MtBuildMode.DEBUG_LOG_ENABLED;
	}

	public static void info(String tag, String message)
	{
		boolean enabled = MtBuildMode.INFO_LOG_ENABLED;
	}

	public static void warning(String tag, String message)
	{
		boolean enabled = MtBuildMode.INFO_LOG_ENABLED;
	}

}
