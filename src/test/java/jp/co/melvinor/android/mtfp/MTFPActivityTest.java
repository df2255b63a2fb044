/*
 * Robolectric tests of how MTFPActivity starts. With storage permission held, the game view
 * appears at once. Without it, the rationale and settings dialogs stand before the game view, and
 * the surface listener tells the engine about surface loss only while the activity is not
 * finishing. Engine calls are read from the shared MTFPJNI.calls list, and answer replays the last
 * recorded permission request to drive the permission flow.
 */
package jp.co.melvinor.android.mtfp;

import static jp.co.melvinor.android.mtfp.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MTFPActivityTest
{
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	@Before
	public void setUp()
	{
		// The call list is shared by every test, so it is emptied here to keep each test's
		// engine-call checks to its own calls.
		MTFPJNI.calls.clear();
	}

	private static Object content(MTFPActivity activity)
	{
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Null means setContentView has not run yet, so the game has not started.
		return content.getChildCount() > 0 ? content.getChildAt(0) : null;
	}

	private static void answer(MTFPActivity activity, int result)
	{
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Checking the request first proves the activity asked for storage, and only storage,
		// before any answer is fed back.
		assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
		// Returns the result through the activity as the system would, under the recorded request
		// code.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
		idle();
	}

	@Test
	public void startsTheGameViewWhenStorageIsHeld() throws Exception
	{
		MTFPActivity activity = startWithStorage();

		assertTrue(content(activity) instanceof MTFPGLTextureView);
		assertNull(latestDialog());
		assertNotNull(field(activity, "prefsStore"));
		assertNotNull(field(activity, "saveGameClient"));
		// This holds only once the Play Games authentication answer has arrived, since
		// MTFPGoogleSignIn reports signed out until then.
		assertTrue(activity.getGameHelper().isSignedIn());
	}

	@Test
	public void withoutStorageTheRationaleComesFirstAndAGrantStartsTheGame()
	{
		MTFPActivity activity = Robolectric.buildActivity(MTFPActivity.class).setup().get();

		assertNull(content(activity));
		AlertDialog rationale = latestDialog();
		assertEquals(activity.getString(R.string.permission_request_body), shadowOf(rationale).getMessage());
		// The positive button leads to the system request that answer then replies to.
		click(rationale, DialogInterface.BUTTON_POSITIVE);
		shadowOf(activity.getApplication()).grantPermissions(STORAGE);
		answer(activity, PackageManager.PERMISSION_GRANTED);

		assertTrue(content(activity) instanceof MTFPGLTextureView);
	}

	@Test
	public void aDenialShowsTheRationaleOrTheSettingsDialog()
	{
		MTFPActivity activity = Robolectric.buildActivity(MTFPActivity.class).setup().get();
		// Backing out of the rationale still asks.
		latestDialog().onBackPressed();
		idle();
		// With the rationale flag set, a denial brings the rationale back instead of the settings
		// dialog.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		answer(activity, PackageManager.PERMISSION_DENIED);

		AlertDialog rationale = latestDialog();
		assertTrue(rationale.isShowing());
		// The repeated rationale hides its negative button, leaving only the path that asks again.
		assertEquals(View.GONE, rationale.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		click(rationale, DialogInterface.BUTTON_POSITIVE);
		// Clearing the flag models a denial the system will no longer explain, which switches to
		// the settings dialog.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
		answer(activity, PackageManager.PERMISSION_DENIED);

		AlertDialog settings = latestDialog();
		assertNotSame(rationale, settings);
		assertEquals(activity.getString(R.string.app_setting_button), settings.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		click(settings, DialogInterface.BUTTON_NEGATIVE);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:" + AppInfo.PACKAGE_NAME, details.getDataString());
		// The rationale waits behind the settings screen.
		assertNotSame(settings, latestDialog());
		assertTrue(latestDialog().isShowing());
		assertNull(content(activity));
	}

	@Test
	public void theEngineIsToldTheSurfaceGoesUnlessTheActivityIsFinishing()
	{
		ActivityController<MTFPActivity> controller = Robolectric.buildActivity(MTFPActivity.class);
		// Granting before setup makes onCreate take the startGame branch directly.
		shadowOf(controller.get().getApplication()).grantPermissions(STORAGE);
		MTFPActivity activity = controller.setup().get();
		TextureView.SurfaceTextureListener surface = ((TextureView) content(activity)).getSurfaceTextureListener();

		// No EGL here: the render thread ends at once, so only the UI thread's part is seen.
		surface.onSurfaceTextureAvailable(null, 320, 480);
		surface.onSurfaceTextureDestroyed(null);
		// With an activity that is not finishing, only the start of surface teardown reaches the
		// engine.
		assertEquals(List.of("notifyOnSurfaceDestroyStart"), engineCalls());

		MTFPJNI.calls.clear();
		surface.onSurfaceTextureAvailable(null, 320, 480);
		activity.finish();
		controller.pause().stop().destroy();
		// onDestroy sets the static flag because isFinishing is true after finish.
		assertTrue(MTFPGLTextureView.destroying);
		surface.onSurfaceTextureDestroyed(null);
		// Once the flag is set, losing the surface sends nothing to the engine.
		assertEquals(List.of(), engineCalls());
		// The flag is static, so it is reset here to keep it from leaking into later tests.
		MTFPGLTextureView.destroying = false;
	}

	private static List<String> engineCalls()
	{
		List<String> names = new ArrayList<String>();
		for (MTFPJNI.Call call : MTFPJNI.calls)
		{
			names.add(call.name);
		}
		return names;
	}
}
