/*
 * Wraps one MTFPGoogleSignIn created for the activity, and answers sign-in queries by asking it.
 */
package jp.co.melvinor.android.mtfp;

import android.app.Activity;

/**
 * Holds the player's sign-in for the activity.
 */
public class GameHelper
{
	private MTFPGoogleSignIn signIn;

	public GameHelper(Activity activity)
	{
		signIn = new MTFPGoogleSignIn(activity);
	}

	public MTFPGoogleSignIn getSignIn()
	{
		return signIn;
	}

	public boolean isSignedIn()
	{
		return signIn.isSignedIn();
	}
}
