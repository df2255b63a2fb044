package jp.co.melvinor.android.mtfp;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Sits between MTFPSaveGameClient and SnapshotsClient: opens, commits and closes, discards and
 * closes, and resolves conflicts. A conflict always goes back to the caller to settle. Each
 * snapshot opened here is held until it is committed or closed.
 */
public class SnapshotsManager
{
	/**
	 * Not final: tests swap or clear the instance through reflection.
	 */
	private static SnapshotsManager instance = null;

	/**
	 * Keyed by snapshot name; only opens without a conflict are recorded here.
	 */
	private final Map<String, Snapshot> openSnapshots = new HashMap<String, Snapshot>();
	/**
	 * Client of the latest successful open; deleteSnapshot releases through it, whichever client
	 * opened the held snapshot.
	 */
	private SnapshotsClient openClient = null;

	public static synchronized SnapshotsManager getInstance()
	{
		if (instance == null)
		{
			instance = new SnapshotsManager();
		}
		return instance;
	}

	/**
	 * Releases, unsaved, a snapshot of this slot that is still held open, so the next open starts
	 * from a fresh slot. Saved data is never erased; with nothing held this completes at once.
	 */
	public Task<Result> deleteSnapshot(final String name)
	{
		final Snapshot held = openSnapshots.get(name);
		if (held == null)
		{
			return Tasks.<Result>forResult(Status.RESULT_SUCCESS);
		}
		// Discard-and-close drops unsaved changes; if the close fails, the returned task fails
		// too.
		return closeSnapshot(openClient, held).onSuccessTask(new SuccessContinuation<Void, Result>() {
			@Override
			public Task<Result> then(Void unused) {
				return Tasks.<Result>forResult(Status.RESULT_SUCCESS);
			}
		});
	}

	public Task<SnapshotsClient.DataOrConflict<Snapshot>> openSnapshot(final SnapshotsClient client, final String name, final boolean create)
	{
		return client.open(name, create)
				.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
					@Override
					public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> result) {
						// Conflicting opens are not recorded, so deleteSnapshot cannot release
						// them.
						if (!result.isConflict()) {
							// A second open of the same name replaces the held entry without
							// closing the first.
							openSnapshots.put(name, result.getData());
							openClient = client;
						}
					}
				});
	}

	public Task<SnapshotMetadata> writeSnapshot(SnapshotsClient client, Snapshot snapshot, SnapshotMetadataChange change)
	{
		// Forgotten before the commit starts, so a failed commit still leaves nothing held.
		openSnapshots.values().remove(snapshot);
		return client.commitAndClose(snapshot, change);
	}

	public Task<Void> closeSnapshot(SnapshotsClient client, Snapshot snapshot)
	{
		openSnapshots.values().remove(snapshot);
		return client.discardAndClose(snapshot);
	}

	public Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveConflict(SnapshotsClient client, String conflictId, Snapshot snapshot)
	{
		// The resolved snapshot is not recorded in openSnapshots, even when the result carries
		// data.
		return client.resolveConflict(conflictId, snapshot);
	}
}
