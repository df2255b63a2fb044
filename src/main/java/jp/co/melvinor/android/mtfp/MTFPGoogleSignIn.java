package jp.co.melvinor.android.mtfp;

import android.app.Activity;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Play Games sign-in: asks once whether the player is authenticated, and gives the snapshots client.
 */
public class MTFPGoogleSignIn
{
	private Activity activity;
	private boolean signedIn = false;

	public MTFPGoogleSignIn(Activity act)
	{
		activity = act;
		// Asked once, at construction; a sign-in made later is not seen by isSignedIn.
		PlayGames.getGamesSignInClient(activity).isAuthenticated()
				.addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
					@Override
					public void onComplete(@android.support.annotation.NonNull Task<AuthenticationResult> task) {
						// Until this answer comes, the player counts as signed out.
						signedIn = task.isSuccessful() && task.getResult().isAuthenticated();
					}
				});
	}

	public boolean isSignedIn()
	{
		return signedIn;
	}

	/**
	 * Asked of PlayGames on each call; nothing is cached here.
	 */
	public SnapshotsClient getGamesClient()
	{
		return PlayGames.getSnapshotsClient(activity);
	}
}
