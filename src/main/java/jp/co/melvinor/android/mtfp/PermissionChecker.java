/*
 * Manages the write-external-storage permission for one Activity. requestStoragePermission asks
 * the system and marks that a request was made. When the result comes back through
 * onRequestPermissionsResult, it returns true only for a confirmed grant and otherwise opens one
 * of two dialogs. The rationale dialog asks again on OK or cancel, and the settings dialog also
 * offers the app's system settings page.
 */
package jp.co.melvinor.android.mtfp;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionChecker
{
	private final String TAG = "PermissionChecker";
	private Activity activity;
	/**
	 * Set by requestStoragePermission and never cleared; until it is set, shouldShowRationale
	 * answers true.
	 */
	private boolean storagePermissionRequested = false;

	private enum RequestCode
	{
		STORAGE(1);
		 private final int code;

		private RequestCode(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return this.code;
		}

		/**
		 * Returns null when no constant has the given code.
		 */
		public static RequestCode fromCode(int code)
		{
			for (RequestCode rc : RequestCode.values())
			{
				if (code == rc.getCode())
				{
					return rc;
				}
			}
			return null;
		}

	}

	public PermissionChecker(Activity act)
	{
		activity = act;
	}

	private void openAppSettings()
	{
		// A package URI built from this app's package name opens its own details page.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivity(intent);
	}

	public boolean hasStoragePermission()
	{
		// Below API level M, permissions are granted at install, so this returns true without
		// asking.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}
		return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * 
	 * @param requestCode
	 *            要求コード
	 * @param permissions
	 *            要求許可名
	 * @param grantResults
	 *            許可結果
	 * @return アプリの続き
	 */
	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		boolean isSuccess = false;
		RequestCode reqCode = RequestCode.fromCode(requestCode);
		switch (reqCode)
		{
			case STORAGE:
				// Only the first result is checked, which matches the single permission requested;
				// an empty array counts as not granted.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// The grant is read again from the system before returning true; if that check
					// disagrees, the rationale dialog asks again.
					isSuccess = hasStoragePermission();
					if (isSuccess)
					{
						//ストレージのパーミッション取得成功後の処理
						return true;
					} else
					{
						showRationaleDialog();
						return false;
					}
				}
			// A denied or empty result goes on to the dialog choice below.
			break;
			default:
				break;
		}
		// Before any request, or while the system still offers a rationale, the rationale dialog
		// is shown. After a request where the system no longer offers one, the settings dialog is
		// shown instead.
		boolean canShow = shouldShowRationale();
		if (!canShow)
		{
			showSettingsDialog();
		} else
		{
			showRationaleDialog();
		}
		return false;
	}

	public boolean shouldShowRationale()
	{
		if (!storagePermissionRequested)
		{
			return true;
		}
		// The system answers false both before the first request and after a permanent denial,
		// which is why the requested flag is checked first.
		if (!(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)))
		{
			return false;
		}
		return true;
	}

	public void requestStoragePermission()
	{
		// Set before requesting, so later shouldShowRationale calls rely on the system answer.
		// Code 1 routes the result back to the STORAGE case.
		storagePermissionRequested = true;
		ActivityCompat.requestPermissions(activity, new String[]
		{
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		}, RequestCode.STORAGE.getCode());
	}

	public void showRationaleDialog()
	{
		final String okStr = activity.getString(R.string.dialog_ok);
		final String rationale = activity.getString(R.string.permission_request_body);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Both OK and back-button cancel request again, and outside touches are disabled, so every
		// way of closing this dialog requests again.
		builder.setCancelable(true);
		builder.setMessage(rationale);
		builder.setPositiveButton(okStr, new DialogInterface.OnClickListener()
		{
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				requestStoragePermission();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				requestStoragePermission();
			}
		});
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	/**
	 * Uses the same message and re-request paths as the rationale dialog, plus a button for app
	 * settings.
	 */
	public void showSettingsDialog()
	{
		final String okStr = activity.getString(R.string.dialog_ok);
		final String rationale = activity.getString(R.string.permission_request_body);
		final String settingsStr = activity.getString(R.string.app_setting_button);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(true);
		builder.setMessage(rationale);
		builder.setPositiveButton(okStr, new DialogInterface.OnClickListener()
		{
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				requestStoragePermission();
			}
		});
		builder.setNegativeButton(settingsStr, new DialogInterface.OnClickListener()
		{
			@TargetApi(Build.VERSION_CODES.GINGERBREAD)
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Opens the system details page for this package, then shows the rationale dialog
				// on this Activity.
				openAppSettings();
				showRationaleDialog();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onCancel(DialogInterface dialog)
			{
				requestStoragePermission();
			}
		});
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

}
