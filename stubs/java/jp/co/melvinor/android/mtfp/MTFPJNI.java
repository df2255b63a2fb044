package jp.co.melvinor.android.mtfp;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native game engine, which the views reach through JNI and which is not rebuilt
 * here. It keeps every call it receives, in order, with its arguments (for notifyEvent, the event
 * itself), and prints a line for each.
 */
public class MTFPJNI
{
	public static class Call
	{
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args)
		{
			this.name = name;
			this.args = args;
		}
	}

	/**
	 * Every call received so far; the views call in from the UI thread and from their own threads.
	 */
	public static final List<Call> calls = new ArrayList<Call>();

	private static void receive(String name, Object... args)
	{
		synchronized (calls)
		{
			calls.add(new Call(name, args));
		}
		StringBuilder line = new StringBuilder("MTFPJNI." + name);
		for (Object arg : args)
		{
			line.append(' ').append(arg instanceof MTFPEvent ? ((MTFPEvent) arg).getEventName() : arg);
		}
		System.out.println(line);
	}

	public static void notifyEvent(MTFPEvent event)
	{
		receive("notifyEvent", event);
	}

	public static void notifyOnSurfaceChanged(int width, int height)
	{
		receive("notifyOnSurfaceChanged", width, height);
	}

	public static void renderFrame()
	{
		receive("renderFrame");
	}

	public static void notifyOnGLContextLost()
	{
		receive("notifyOnGLContextLost");
	}

	public static void notifyOnDestroy()
	{
		receive("notifyOnDestroy");
	}

	public static void notifyOnSurfaceDestroyed()
	{
		receive("notifyOnSurfaceDestroyed");
	}

	public static void notifyOnSurfaceDestroyStart()
	{
		receive("notifyOnSurfaceDestroyStart");
	}
}
