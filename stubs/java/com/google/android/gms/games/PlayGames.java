package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the Play Games services entry point, which no registry here serves. It hands out
 * the sign-in client and the snapshots client; one saved-games store serves each application.
 */
public final class PlayGames
{
	private static final Map<Context, SnapshotsClient> stores = new WeakHashMap<Context, SnapshotsClient>();

	private PlayGames()
	{
	}

	public static GamesSignInClient getGamesSignInClient(Activity activity)
	{
		return new GamesSignInClient();
	}

	public static synchronized SnapshotsClient getSnapshotsClient(Activity activity)
	{
		// Shared per application; real saved games live on servers.
		Context application = activity.getApplicationContext();
		SnapshotsClient client = stores.get(application);
		if (client == null)
		{
			client = new SnapshotsClient();
			stores.put(application, client);
		}
		return client;
	}
}
