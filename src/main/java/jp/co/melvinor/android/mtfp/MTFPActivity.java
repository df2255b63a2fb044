package jp.co.melvinor.android.mtfp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The activity Android launches: it creates the sign-in helper, the preferences, the cloud-save
 * client and the permission checker, and shows the game view once storage permission is held.
 */
public class MTFPActivity extends Activity
{
	private GameHelper gameHelper;
	private PrefsStore prefsStore;
	private MTFPSaveGameClient saveGameClient;
	private PermissionChecker permissionChecker;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		gameHelper = new GameHelper(this);
		prefsStore = new PrefsStore(this);
		// The save-game client is given the helper, so the helper must be built first.
		saveGameClient = new MTFPSaveGameClient(this, gameHelper);
		permissionChecker = new PermissionChecker(this);
		if (permissionChecker.hasStoragePermission())
		{
			startGame();
		} else
		{
			// The app's own rationale comes before the system request.
			permissionChecker.showRationaleDialog();
		}
	}

	private void startGame()
	{
		setContentView(new MTFPGLTextureView(this));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only a grant starts the game; a denial leaves the checker to show its rationale or
		// settings dialog, with no game view.
		if (permissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults))
		{
			startGame();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed on; the save-game client picks out its own request codes, such as
		// 9009 for the saved-games screen.
		saveGameClient.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		// A finishing activity ends the engine; otherwise only the surface goes.
		if (isFinishing())
		{
			// Set before the view's surface is destroyed, so that teardown skips the engine calls.
			MTFPGLTextureView.destroying = true;
		}
		// Saved on every destroy, finishing or not.
		prefsStore.saveSignInState();
		super.onDestroy();
	}

	public GameHelper getGameHelper()
	{
		return gameHelper;
	}
}
