/*
 * Launches the launcher activity, then grants storage itself and calls onRequestPermissionsResult
 * directly, where Android would show its own permission dialog and deliver the person's answer.
 */
package jp.co.melvinor.android.mtfp.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.melvinor.android.mtfp.MTFPJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Stand-in for Android as the host that starts the app: it launches the manifest's launcher
 * activity as a fresh install would, under Robolectric, and prints what came of it. A person then
 * presses OK on the storage dialog and allows storage. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidHost
{
	@Test
	public void launch() throws Exception
	{
		Application application = RuntimeEnvironment.getApplication();
		Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Launched " + launcher.getName());
		show(activity);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("Pressing OK; storage is then allowed.");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					new int[] { PackageManager.PERMISSION_GRANTED });
			show(activity);
		}
	}

	private static void show(Activity activity)
	{
		ViewGroup content = activity.findViewById(android.R.id.content);
		System.out.println("Content view: " + (content.getChildCount() > 0 ? content.getChildAt(0).getClass().getName() : "none"));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			TextView message = dialog.findViewById(android.R.id.message);
			System.out.println("Dialog shown: \"" + message.getText() + "\"");
		}
		System.out.println("Engine stand-in received " + MTFPJNI.calls.size() + " calls");
	}
}
