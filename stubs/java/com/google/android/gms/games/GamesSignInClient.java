package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the Play Games sign-in client: the sign-in service is not rebuilt, and the player
 * always counts as signed in.
 */
public class GamesSignInClient
{
	public Task<AuthenticationResult> isAuthenticated()
	{
		// Always signed in; the real client asks Play Games services.
		return Tasks.forResult(new AuthenticationResult(true));
	}
}
