/*
 * Helpers the tests share. startWithStorage and click both end by draining the main looper, so any
 * work they post has run before the caller asserts. awaitEvent reads MTFPJNI.calls under its lock
 * because engine calls come in from other threads.
 */
package jp.co.melvinor.android.mtfp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the tests do in the place of Android and of the native engine: start the activity, run the
 * main looper, and reach private members as JNI does.
 */
final class TestHost
{
	private TestHost()
	{
	}

	static MTFPActivity startWithStorage()
	{
		// The grant is made before setup(), so it is already in place for all of start-up.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MTFPActivity activity = Robolectric.buildActivity(MTFPActivity.class).setup().get();
		idle();
		return activity;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog latestDialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int whichButton)
	{
		dialog.getButton(whichButton).performClick();
		idle();
	}

	/**
	 * Waits for the engine stand-in to receive the named event, from any thread, and then forgets
	 * every call received so far.
	 */
	static MTFPEvent awaitEvent(String name) throws InterruptedException
	{
		// 300 polls 10 ms apart wait about three seconds before the test fails.
		for (int i = 0; i < 300; i++)
		{
			synchronized (MTFPJNI.calls)
			{
				for (MTFPJNI.Call call : MTFPJNI.calls)
				{
					if (call.name.equals("notifyEvent") && ((MTFPEvent) call.args[0]).getEventName().equals(name))
					{
						// Clearing drops all earlier calls as well, so a second wait for the same
						// name needs a new event.
						MTFPJNI.calls.clear();
						return (MTFPEvent) call.args[0];
					}
				}
			}
			Thread.sleep(10);
		}
		fail("The engine did not receive " + name);
		return null;
	}

	static ByteBuffer text(String s)
	{
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
		buffer.put(bytes).rewind();
		return buffer;
	}

	static String string(ByteBuffer buffer)
	{
		// Reads a rewound duplicate, so it returns the whole text up to the limit whatever the
		// caller's position, and that position is left as it was.
		ByteBuffer all = buffer.duplicate();
		all.rewind();
		byte[] bytes = new byte[all.remaining()];
		all.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static Object field(Object target, String name) throws Exception
	{
		// getDeclaredField looks only in the object's own class, not in its superclasses.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	static void call(Object target, String name, Object... args) throws Exception
	{
		// The first declared method with that name is invoked, whatever its parameters; overloads
		// are not told apart.
		for (Method method : target.getClass().getDeclaredMethods())
		{
			if (method.getName().equals(name))
			{
				method.setAccessible(true);
				method.invoke(target, args);
				return;
			}
		}
		fail("No method " + name);
	}
}
