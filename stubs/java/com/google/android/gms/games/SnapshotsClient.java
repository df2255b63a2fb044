/*
 * Saved games live only in this object's maps, one instance per application through PlayGames, so
 * they vanish with the process and no other device sees them, unlike the Play Games service, which
 * keeps them on its servers.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Games saved-games service, which no registry here serves. It keeps each
 * slot's bytes in memory with a version that every commit moves on. A snapshot committed after its
 * slot moved on is kept as a conflict; each open of that slot returns the oldest conflict (the
 * server copy, the late copy and a conflict id) until resolveConflict stores the chosen copy.
 */
public class SnapshotsClient
{
	public static final String ACTION_SELECT_SNAPSHOT = "com.google.android.gms.games.SELECT_SNAPSHOT";
	public static final int STATUS_SNAPSHOT_NOT_FOUND = 26570;

	private final Map<String, byte[]> slots = new HashMap<String, byte[]>();
	private final Map<String, Integer> versions = new HashMap<String, Integer>();
	/** The slot version at which each open snapshot was opened. */
	private final Map<Snapshot, Integer> openedAt = new IdentityHashMap<Snapshot, Integer>();
	/** The late copies by conflict id, oldest first. */
	private final Map<String, Snapshot> conflicts = new LinkedHashMap<String, Snapshot>();
	private int conflictCount = 0;

	public static class DataOrConflict<T>
	{
		private final T data;
		private final SnapshotConflict conflict;

		DataOrConflict(T data, SnapshotConflict conflict)
		{
			this.data = data;
			this.conflict = conflict;
		}

		public boolean isConflict()
		{
			return conflict != null;
		}

		public T getData()
		{
			return data;
		}

		public SnapshotConflict getConflict()
		{
			return conflict;
		}
	}

	public static class SnapshotConflict
	{
		private final Snapshot snapshot;
		private final Snapshot conflictingSnapshot;
		private final String conflictId;

		SnapshotConflict(Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId)
		{
			this.snapshot = snapshot;
			this.conflictingSnapshot = conflictingSnapshot;
			this.conflictId = conflictId;
		}

		public Snapshot getSnapshot()
		{
			return snapshot;
		}

		public Snapshot getConflictingSnapshot()
		{
			return conflictingSnapshot;
		}

		public String getConflictId()
		{
			return conflictId;
		}
	}

	public synchronized Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound)
	{
		if (!slots.containsKey(name))
		{
			if (!createIfNotFound)
			{
				return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND)));
			}
			slots.put(name, new byte[0]);
			versions.put(name, 0);
		}
		return Tasks.forResult(dataOrConflict(name));
	}

	/**
	 * The metadata change is ignored here, whereas the service applies it to the saved game's
	 * metadata.
	 */
	public synchronized Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change)
	{
		String name = snapshot.getMetadata().getUniqueName();
		if (versions.get(name).equals(openedAt.remove(snapshot)))
		{
			slots.put(name, bytesOf(snapshot));
			versions.put(name, versions.get(name) + 1);
		} else
		{
			conflicts.put(name + "/conflict-" + (++conflictCount), new Snapshot(name, bytesOf(snapshot)));
		}
		return Tasks.forResult(snapshot.getMetadata());
	}

	public synchronized Task<Void> discardAndClose(Snapshot snapshot)
	{
		openedAt.remove(snapshot);
		return Tasks.forResult(null);
	}

	public synchronized Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot)
	{
		Snapshot late = conflicts.remove(conflictId);
		if (late == null)
		{
			return Tasks.forException(new IllegalArgumentException("No conflict " + conflictId));
		}
		String name = late.getMetadata().getUniqueName();
		slots.put(name, bytesOf(snapshot));
		versions.put(name, versions.get(name) + 1);
		openedAt.remove(snapshot);
		return Tasks.forResult(dataOrConflict(name));
	}

	/**
	 * The service returns an intent that opens the Play Games saved-games screen; this one only
	 * packs the arguments as extras.
	 */
	public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots)
	{
		Intent intent = new Intent(ACTION_SELECT_SNAPSHOT);
		intent.putExtra("title", title);
		intent.putExtra("allowAddButton", allowAddButton);
		intent.putExtra("allowDelete", allowDelete);
		intent.putExtra("maxSnapshots", maxSnapshots);
		return Tasks.forResult(intent);
	}

	/**
	 * The slot as it stands, opened now, or its oldest conflict.
	 */
	private DataOrConflict<Snapshot> dataOrConflict(String name)
	{
		Snapshot server = new Snapshot(name, slots.get(name));
		openedAt.put(server, versions.get(name));
		for (Map.Entry<String, Snapshot> conflict : conflicts.entrySet())
		{
			if (conflict.getValue().getMetadata().getUniqueName().equals(name))
			{
				Snapshot late = new Snapshot(name, bytesOf(conflict.getValue()));
				return new DataOrConflict<Snapshot>(null, new SnapshotConflict(server, late, conflict.getKey()));
			}
		}
		return new DataOrConflict<Snapshot>(server, null);
	}

	private static byte[] bytesOf(Snapshot snapshot)
	{
		try
		{
			return snapshot.getSnapshotContents().readFully();
		} catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
