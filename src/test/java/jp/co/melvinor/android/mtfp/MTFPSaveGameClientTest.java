/*
 * Robolectric tests of MTFPSaveGameClient working through SnapshotsManager and the Play Games
 * snapshot API. They cover per-slot writes and reads, refusal while signed out or busy, conflicts
 * made by a second opener, the saved-games screen, and the dialogs whose outcome sits in private
 * fields. Each operation is started, idle lets its tasks finish, and the outcome is read from
 * getStatusCode, isWaiting and private fields. The SnapshotsManager singleton is dropped after
 * every test because one test installs a subclass of it.
 */
package jp.co.melvinor.android.mtfp;

import static jp.co.melvinor.android.mtfp.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MTFPSaveGameClientTest
{
	/**
	 * The status getStatusCode reports for a slot with no saved data, as the first test shows.
	 */
	private static final int NOT_FOUND = 26570;
	/**
	 * The status getStatusCode reports after a read that met a conflict.
	 */
	private static final int CONFLICT = 100001;

	private MTFPActivity activity;
	private MTFPSaveGameClient client;

	@Before
	public void setUp() throws Exception
	{
		activity = startWithStorage();
		client = (MTFPSaveGameClient) field(activity, "saveGameClient");
	}

	@After
	public void tearDown() throws Exception
	{
		// Dropping the singleton lets the next getInstance build a fresh manager, so neither a
		// stub nor held snapshots carry into the next test.
		useSnapshotsManager(null);
	}

	private static void useSnapshotsManager(SnapshotsManager manager) throws Exception
	{
		Field instance = SnapshotsManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Sets the private static field directly; null makes getInstance create a new instance on
		// its next use.
		instance.set(null, manager);
	}

	private void write(int slot, String data)
	{
		// True means the write was accepted and started, not that it finished; the status is
		// checked only after idle.
		assertTrue(client.writeSavedGames(slot, text(data)));
		idle();
		assertEquals(0, client.getStatusCode());
	}

	private String read(int slot) throws Exception
	{
		assertTrue(client.readSavedGames(slot));
		idle();
		// isWaiting is true once the read has finished.
		assertTrue(client.isWaiting());
		ByteBuffer data = (ByteBuffer) field(client, "mLocalData");
		// Null stands for no data: an empty slot, or one written with an empty string.
		return data == null ? null : string(data);
	}

	/** Another device opens the slot now and commits this data later. */
	private Snapshot openElsewhere(int slot, String data)
	{
		// Opens the slot under the name the client uses for it, straight through PlayGames rather
		// than through SnapshotsManager, and leaves it uncommitted.
		Snapshot snapshot = PlayGames.getSnapshotsClient(activity).open("Snapshot-" + slot, false).getResult().getData();
		snapshot.getSnapshotContents().writeBytes(data.getBytes(StandardCharsets.UTF_8));
		return snapshot;
	}

	private void commitElsewhere(Snapshot snapshot)
	{
		// Committing after another write to the slot has landed is what makes the next read see a
		// conflict.
		PlayGames.getSnapshotsClient(activity).commitAndClose(snapshot, new SnapshotMetadataChange.Builder().build());
	}

	@Test
	public void aWrittenSlotReadsBackAndAnEmptyOneIsNotFound() throws Exception
	{
		write(1, "first save");
		assertEquals("first save", read(1));
		assertEquals(0, client.getStatusCode());
		write(1, "second save");
		assertEquals("second save", read(1));

		assertNull(read(2));
		assertEquals(NOT_FOUND, client.getStatusCode());
		// An empty write is accepted but reads back as no data, with the same not-found status.
		write(3, "");
		assertNull(read(3));
		assertEquals(NOT_FOUND, client.getStatusCode());
	}

	@Test
	public void operationsAreRefusedBeforeSignInAndDuringAnother()
	{
		// A fresh GameHelper has no authentication answer yet, so its client counts as signed out
		// and refuses with status 4.
		MTFPSaveGameClient early = new MTFPSaveGameClient(activity, new GameHelper(activity));
		assertFalse(early.readSavedGames(1));
		assertEquals(4, early.getStatusCode());

		// No idle here, so the write is still running when the read and resolve are tried; the
		// read is refused with status 8.
		assertTrue(client.writeSavedGames(1, text("save")));
		assertFalse(client.readSavedGames(1));
		assertEquals(8, client.getStatusCode());
		assertFalse(client.resolveConflict(1, false));
		idle();
		assertTrue(client.isWaiting());
	}

	@Test
	public void aFailedReleaseBeforeTheOpenKeepsTheClientBusyUntilTheOpenEnds() throws Exception
	{
		final TaskCompletionSource<SnapshotsClient.DataOrConflict<Snapshot>> open = new TaskCompletionSource<SnapshotsClient.DataOrConflict<Snapshot>>();
		useSnapshotsManager(new SnapshotsManager() {
			@Override
			public Task<Result> deleteSnapshot(String name)
			{
				// The release step fails, while the open stays pending until the test completes
				// it.
				return Tasks.forException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR)));
			}

			@Override
			public Task<SnapshotsClient.DataOrConflict<Snapshot>> openSnapshot(SnapshotsClient snapshots, String name, boolean create)
			{
				return open.getTask();
			}
		});
		assertTrue(client.readSavedGames(1));
		idle();
		assertFalse(client.isWaiting());
		// The failed release shows a dialog, and the client stays busy because the open is still
		// outstanding.
		assertTrue(latestDialog().isShowing());

		open.setException(new ApiException(new Status(NOT_FOUND)));
		idle();
		// The client becomes ready only when the open ends, and it carries the open's status.
		assertTrue(client.isWaiting());
		assertEquals(NOT_FOUND, client.getStatusCode());
	}

	@Test
	public void aConflictKeepsTheCopyChosen() throws Exception
	{
		write(1, "first");
		// Opened from the "first" state, this copy goes stale once "server" is written.
		Snapshot late = openElsewhere(1, "late");
		write(1, "server");
		commitElsewhere(late);

		// The read returns the late copy as local data and the server's copy in mServerData.
		assertEquals("late", read(1));
		assertEquals(CONFLICT, client.getStatusCode());
		assertTrue(client.isConflict());
		assertEquals("server", string((ByteBuffer) field(client, "mServerData")));
		// Resolving without the server version keeps the local late copy, which the next read
		// returns.
		assertTrue(client.resolveConflict(1, false));
		idle();
		assertFalse(client.isResolveConflictFailed());
		assertFalse(client.isConflict());
		assertEquals("late", read(1));

		Snapshot later = openElsewhere(1, "later");
		write(1, "server again");
		commitElsewhere(later);
		assertEquals("later", read(1));
		// Here the server version is asked for, through both the setter and the argument, and the
		// server's data wins.
		client.setUseServerVersion(true);
		assertTrue(client.resolveConflict(1, true));
		idle();
		assertFalse(client.isResolveConflictFailed());
		assertEquals("server again", read(1));
	}

	@Test
	public void aConflictThatKeepsComingBackEndsFailed() throws Exception
	{
		write(1, "first");
		// Five copies opened before the server write all commit after it, so resolving one
		// conflict meets the next.
		Snapshot[] late = new Snapshot[5];
		for (int i = 0; i < late.length; i++)
		{
			late[i] = openElsewhere(1, "late " + i);
		}
		write(1, "server");
		for (Snapshot snapshot : late)
		{
			commitElsewhere(snapshot);
		}

		assertEquals("late 0", read(1));
		assertTrue(client.resolveConflict(1, false));
		idle();
		// The resolve ends failed, with the client ready again and no conflict flagged.
		assertTrue(client.isResolveConflictFailed());
		assertTrue(client.isWaiting());
		assertFalse(client.isConflict());
	}

	@Test
	public void theSavedGamesScreenStartsForItsResult()
	{
		client.showSavedGamesUI();
		idle();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The screen is started for a result under the request code the client uses.
		assertEquals(9009, started.requestCode);
		assertEquals(SnapshotsClient.ACTION_SELECT_SNAPSHOT, started.intent.getAction());
		assertEquals("Saved Games", started.intent.getStringExtra("title"));

		// The result passes through MTFPActivity.onActivityResult to the client, which ends ready.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
		assertTrue(client.isWaiting());
	}

	@Test
	public void theConfirmDialogReportsYesNoAndBack() throws Exception
	{
		// Each row gives the button pressed, or null for back, then the expected confirmed result
		// and cancel flag.
		Object[][] answers = { { DialogInterface.BUTTON_POSITIVE, true, false }, { DialogInterface.BUTTON_NEGATIVE, false, false }, { null, false, true } };
		for (Object[] answer : answers)
		{
			// The dialog methods are private, so they are invoked by name through call.
			call(client, "showConfirmDialog", text("Overwrite?"), text("Save"), text("Yes"), text("No"));
			AlertDialog dialog = latestDialog();
			assertEquals("Overwrite?", shadowOf(dialog).getMessage());
			// Each show resets the dismissed flag, which the answer then sets.
			assertEquals(false, field(client, "mIsDissmissedConfirmDialog"));
			if (answer[0] == null)
			{
				dialog.onBackPressed();
				idle();
			} else
			{
				click(dialog, (Integer) answer[0]);
			}
			assertEquals(true, field(client, "mIsDissmissedConfirmDialog"));
			assertEquals(answer[1], field(client, "mConfirmedResult"));
			assertEquals(answer[2], field(client, "mIsCanceledConfirmDialog"));
		}
	}

	@Test
	public void theInfoAndSelectDialogsReportWhatWasChosen() throws Exception
	{
		call(client, "showInfoDialog", text("Saved."), text("Save"), text("OK"));
		assertEquals(false, field(client, "mIsDissmissedInfoDialog"));
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(true, field(client, "mIsDissmissedInfoDialog"));

		call(client, "showSelectDialog", text("Load"), text("OK"), slots());
		shadowOf(latestDialog()).clickOnItem(1);
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(true, field(client, "mIsDissmissedSelectDialog"));
		assertEquals(1, field(client, "mSelectedNum"));
		call(client, "showSelectDialog", text("Load"), text("OK"), slots());
		shadowOf(latestDialog()).clickOnItem(2);
		latestDialog().onBackPressed();
		idle();
		// Backing out discards the clicked item and reports -1.
		assertEquals(-1, field(client, "mSelectedNum"));

		call(client, "showSelectCancelableDialog", text("Delete"), text("OK"), text("Cancel"), slots());
		assertArrayEquals(new String[] { "Slot 1", "Slot 2", "Slot 3" }, shadowOf(latestDialog()).getItems());
		shadowOf(latestDialog()).clickOnItem(2);
		click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(true, field(client, "mIsDissmissedSelectCancelableDialog"));
		// The negative button reports as 1, alongside the clicked item, 2.
		assertEquals(1, field(client, "mSelectCancelableSelectedButton"));
		assertEquals(2, field(client, "mSelectCancelableSelectedNum"));
		call(client, "showSelectCancelableDialog", text("Delete"), text("OK"), text("Cancel"), slots());
		shadowOf(latestDialog()).clickOnItem(0);
		latestDialog().onBackPressed();
		idle();
		assertEquals(true, field(client, "mIsDissmissedSelectCancelableDialog"));
		assertEquals(-1, field(client, "mSelectCancelableSelectedButton"));
		// Backing out reports the button as -1 but keeps the clicked item, 0.
		assertEquals(0, field(client, "mSelectCancelableSelectedNum"));
	}

	/** The engine hands each call buffers of its own. */
	private static ByteBuffer[] slots()
	{
		return new ByteBuffer[] { text("Slot 1"), text("Slot 2"), text("Slot 3") };
	}

	@Test
	public void theListViewDialogReportsTheItemClicked() throws Exception
	{
		call(client, "showListViewDialog", text("Saves"), text("Close"), slots(), slots());
		ListView list = (ListView) shadowOf(latestDialog()).getView();
		assertEquals(3, list.getAdapter().getCount());
		// Position 1 is clicked and the dialog closed, so 1 is reported as the selected number.
		list.performItemClick(null, 1, 1);
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(true, field(client, "mIsDissmissedListViewDialog"));
		assertEquals(1, field(client, "mListViewSelectedNum"));

		call(client, "showListViewDialog", text("Saves"), text("Close"), slots(), slots());
		((ListView) shadowOf(latestDialog()).getView()).performItemClick(null, 0, 0);
		latestDialog().onBackPressed();
		idle();
		// Backing out reports -1 even after an item was clicked.
		assertEquals(-1, field(client, "mListViewSelectedNum"));
	}

	@Test
	public void theProgressDialogShowsItsTextAndTheClientClosesIt() throws Exception
	{
		call(client, "showProgressDialogBinding", text("Please wait"));
		assertTrue(latestDialog().isShowing());
		assertEquals("Please wait", shadowOf(latestDialog()).getMessage());

		assertTrue(client.readSavedGames(1));
		// Starting a read switches the latest dialog's text to the loading message.
		assertEquals("Now Loading...", shadowOf(latestDialog()).getMessage());
		idle();
		// When the read's tasks finish, the client closes the dialog.
		assertFalse(latestDialog().isShowing());
	}
}
