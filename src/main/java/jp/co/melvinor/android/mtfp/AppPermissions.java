/*
 * Builds a permission name when the class loads, from AppInfo.PACKAGE_NAME plus a fixed suffix.
 */
package jp.co.melvinor.android.mtfp;

public final class AppPermissions
{

	public final static class C2dMessagePermission
	{
		// プッシュ通知用
		public final static String C2D_MESSAGE_PERMISSION = AppInfo.PACKAGE_NAME + ".permission.C2D_MESSAGE";
	}
}
