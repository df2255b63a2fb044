/*
 * Wraps Google Play Games saved-game snapshots for numbered save slots, and shows modal Android
 * dialogs whose outcome is left in fields. readSavedGames and writeSavedGames start an
 * asynchronous open and return at once. Their callbacks fill mStatusCode, mLocalData or the
 * conflict fields and put mState back to idle, so a caller polls isWaiting and then reads the
 * getters. A conflict from either path is stored by handleConflictResult and cleared by
 * resolveConflict, which blocks while it retries. The dialog methods take their text as UTF-8
 * ByteBuffers, post the UI work to the activity's UI thread, and report clicks through flags that
 * are reset before each dialog is posted.
 */
package jp.co.melvinor.gyakusai5en;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one snapshot operation at a time: readSavedGames, writeSavedGames and resolveConflict each
 * refuse to start unless mState is idle, and their callbacks share the status, data and conflict
 * fields.
 */
public class MTFPSaveGameClient {
    public static final String TAG = "MTFPSaveGameClient";

    /**
     * Request code sent with the saved-games picker intent; the activity's onActivityResult
     * receives the picker's answer under this code.
     */
    private static final int REQUEST_SELECT_SNAPSHOT    = 9009;

    /**
     * mState holds one of these values, and isWaiting is true only at STATE_IDLE.
     */
    private static final int STATE_IDLE = 0;                                // 待機中
    private static final int STATE_READING = 1;                             // スナップショット読みこみ中
    private static final int STATE_WRITING = 3;                             // スナップショット書き込み中
    private static final int STATE_RESOLVING = 4;                           // スナップショット解決中

    /**
     * resolveConflict tries at most this many times, and each try that comes back as a new
     * conflict uses one up.
     */
    private static final int MAX_RESOLVE_ATTEMPTS = 3;                      // 衝突解決時の最大試行回数

    private Activity mActivity;
    /**
     * May be null; isConnected checks for that before every read, write or resolve.
     */
    GoogleApiClient mClient;
    private boolean mIsInitialized = false;
    /**
     * When true, read and write show a non-cancelable progress dialog while their requests are
     * pending.
     */
    boolean mShowProgressDialog = true;
    int mState;
    /**
     * Holds either a GamesStatusCodes value from the last callback, or 1 when an operation was
     * refused as busy and 2 when it was refused as not connected.
     */
    int mStatusCode;
    private boolean mIsConflict;
    private boolean mIsResolveConflictFailed;
    /**
     * The id that resolveConflict sends; it is set only from a conflict result.
     */
    private String mConflictID;
    /**
     * These two sides of the stored conflict are not cleared by resetConflictState, so they stay
     * until the next conflict replaces them.
     */
    private Snapshot mServerSnapshot;
    private Snapshot mLocalSnapshot;
    private ByteBuffer mServerData;
    /**
     * Holds the bytes of a successful read as well as the conflicting snapshot's bytes; it is null
     * when nothing was read.
     */
    private ByteBuffer mLocalData;
    /**
     * Chooses which stored snapshot resolveConflict sends; it is set only through
     * setUseServerVersion.
     */
    private boolean mUseServerVersion;

    /**
     * Each dialog's flags are reset before the dialog is posted and then set by its button or
     * cancel callbacks on the UI thread.
     */
    private boolean mIsDissmissedConfirmDialog;
    private boolean mIsCanceledConfirmDialog;
    private boolean mConfirmedResult;

    private boolean mIsDissmissedInfoDialog;

    private boolean mIsDissmissedListViewDialog;
    /**
     * -1 means no row is chosen.
     */
    private int mListViewSelectedNum;

    /**
     * Created on first use and reused for every later message.
     */
    private ProgressDialog mProgressDialog;

    private boolean mIsDissmissedSelectDialog;
    private int mSelectedNum;

    private boolean mIsDissmissedSelectCancelableDialog;
    private int mSelectCancelableSelectedNum;
    /**
     * 0 for the positive button, 1 for the negative, and left at -1 if the dialog was cancelled.
     */
    private int mSelectCancelableSelectedButton;

    /**
     * Starts idle with no conflict; the client is stored but not connected here.
     */
    public MTFPSaveGameClient(Activity activity, GoogleApiClient client){
        mClient = client;
        mActivity = activity;

        mState = STATE_IDLE;
        mIsConflict = false;
        mIsResolveConflictFailed = false;
        mUseServerVersion = false;
    }

    /**
     * Maps a slot to the snapshot name that is read and written for it, so slot 2 gives
     * "Snapshot-2" and each slot number names one snapshot.
     */
    private static String getSnapshotName(int saveSlotNo)
    {
        String snapshotName = "Snapshot-" + String.valueOf(saveSlotNo);
        return snapshotName;
    }

    /**
     * Called before each read and write so that data and conflict results from an earlier
     * operation cannot be mistaken for new ones.
     */
    private void resetConflictState(){
        mIsConflict = false;
        mLocalData = null;
        mServerData = null;
        mConflictID = null;
    }

    private void handleConflictResult(Snapshots.OpenSnapshotResult result){
        if(result.getStatus().getStatusCode() != GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) return;

        // Clears old data first, so a side whose read fails stays null rather than holding stale
        // bytes.
        resetConflictState();

        mIsConflict = true;
        mServerSnapshot = result.getSnapshot();
        // The conflicting snapshot is taken as the local side, and the result's main snapshot is
        // kept as the server side.
        mLocalSnapshot = result.getConflictingSnapshot();
        mConflictID = result.getConflictId();

        try{
            // An IOException here leaves mLocalData null but still goes on to read the server
            // side.
            byte[] data = mLocalSnapshot.getSnapshotContents().readFully();
            if(data != null) {
                // Copies into a direct buffer in native byte order; after put, the position sits
                // at the end of the data.
                mLocalData = ByteBuffer.allocateDirect(data.length);
                mLocalData.order(java.nio.ByteOrder.nativeOrder());
                mLocalData.put(data);
            }
        }
        catch(IOException e ){}

        try{
            byte[] data = mServerSnapshot.getSnapshotContents().readFully();
            // Null contents leave mServerData null.
            if(data == null) return;

            mServerData = ByteBuffer.allocateDirect(data.length);
            mServerData.order(java.nio.ByteOrder.nativeOrder());
            mServerData.put(data);
        }
        catch(IOException e ){}
    }

    /**
     * Returns the backing array itself when there is one, without copying and regardless of
     * position. Otherwise it reads capacity bytes from the current position, which needs position
     * 0 or get throws BufferUnderflowException, and it leaves the buffer fully consumed.
     */
    private static byte[] toByteArray(ByteBuffer buf) {
        byte[] bytes;

        if (buf.hasArray()) {
            bytes = buf.array();
        }
        else {
            bytes= new byte[buf.capacity()];
            buf.get(bytes);
        }

        return bytes;
    }

    /**
     * Decodes the whole buffer as UTF-8; the dialog methods use this for every label.
     */
    private String bufferToString( ByteBuffer buf )
    {
        byte[] bytes = toByteArray(buf);
        return new String(bytes, Charset.forName("UTF-8"));
    }

    /**
     * Posted to the UI thread, so it runs after any show posted earlier from the same thread; it
     * does nothing if no progress dialog has been created yet.
     */
    final void dissmissProgressDialog(){
        mActivity.runOnUiThread(new Runnable() {
            public final void run() {
                if(mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }});
    }

    /**
     * The flags are reset on the calling thread before posting, so a poller sees the dialog as not
     * dismissed from this call on. The positive button sets mConfirmedResult true, the negative
     * button and a cancel set it false, and only a cancel also sets mIsCanceledConfirmDialog.
     */
    private void showConfirmDialog( Object msg, Object title, Object positive, Object negative ){

        final String message = bufferToString((ByteBuffer)msg);
        final String title_ = bufferToString((ByteBuffer)title);
        final String positive_ = bufferToString((ByteBuffer)positive);
        final String negative_ = bufferToString((ByteBuffer)negative);

        mIsDissmissedConfirmDialog = false;
        mIsCanceledConfirmDialog = false;

        mActivity.runOnUiThread(new Runnable() {
            public final void run() {
                AlertDialog.Builder localBuilder = new AlertDialog.Builder(mActivity);
                localBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                // Touching outside is turned off below, so the back key is the only way to reach
                // the cancel listener.
                localBuilder.setCancelable(true);
                localBuilder.setTitle(title_);
                localBuilder.setMessage(message);

                localBuilder.setPositiveButton(positive_, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        mIsDissmissedConfirmDialog = true;
                        mConfirmedResult = true;
                    }
                });

                localBuilder.setNegativeButton(negative_, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        mIsDissmissedConfirmDialog = true;
                        mConfirmedResult = false;
                    }
                });

                localBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {

                        mIsCanceledConfirmDialog = true;
                        mIsDissmissedConfirmDialog = true;
                        mConfirmedResult = false;
                    }
                });

                AlertDialog dlg = localBuilder.create();
                dlg.setCanceledOnTouchOutside(false);
                dlg.show();
            }});

    }

    /**
     * Any way of closing, the button or the back key, only sets mIsDissmissedInfoDialog.
     */
    private void showInfoDialog(Object msg, Object title, Object positive) {
        final String message = bufferToString((ByteBuffer) msg);
        final String title_ = bufferToString((ByteBuffer) title);
        final String positive_ = bufferToString((ByteBuffer) positive);

        mIsDissmissedInfoDialog = false;

        mActivity.runOnUiThread(new Runnable() {
            public final void run() {
                AlertDialog.Builder localBuilder = new AlertDialog.Builder(mActivity);
                localBuilder.setIcon(android.R.drawable.ic_dialog_info);
                localBuilder.setTitle(title_);
                localBuilder.setMessage(message);

                localBuilder.setPositiveButton(positive_, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        mIsDissmissedInfoDialog = true;
                    }
                });

                localBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        mIsDissmissedInfoDialog = true;
                    }
                });

                AlertDialog dlg = localBuilder.create();
                dlg.setCanceledOnTouchOutside(false);
                dlg.show();
            }
        });
    }

    /**
     * items and subitems are paired by index, so subitems needs at least as many entries as items.
     * The last clicked row stays in mListViewSelectedNum when the positive button closes the
     * dialog, while a cancel sets it back to -1.
     */
    private void showListViewDialog( Object title, Object positive, Object[] items, Object[] subitems ){

        final String title_ = bufferToString((ByteBuffer)title);
        final String positive_ = bufferToString((ByteBuffer)positive);
        final ByteBuffer[] items_ = (ByteBuffer[])items;
        final ByteBuffer[] subitems_ = (ByteBuffer[])subitems;

        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        // Each row becomes a map keyed "item" and "subitem", which the adapter below binds to
        // text1 and text2 of the two-line layout.
        for (int i = 0; i < items_.length; i++) {
            Map<String, String> item = new HashMap<String, String>();
            item.put("item", bufferToString(items_[i]));
            item.put("subitem", bufferToString(subitems_[i]));
            data.add(item);
        }
        SimpleAdapter adapter = new SimpleAdapter(mActivity,
                data,
                android.R.layout.simple_list_item_2,
                new String[] { "item", "subitem" },
                new int[] { android.R.id.text1, android.R.id.text2 });
        final ListView listView = new ListView(mActivity);
        TypedValue typedValue = new TypedValue();
        // The theme's activated-highlight color is used both for the row selector and to tint the
        // preselected row after show.
        mActivity.getTheme().resolveAttribute(android.R.attr.colorActivatedHighlight, typedValue, true);
        final int color = mActivity.getResources().getColor(typedValue.resourceId);
        listView.setSelector(new PaintDrawable(color));
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> parent, View v,
                                          int pos, long id) {
                mListViewSelectedNum = pos;
            }
        });

        mIsDissmissedListViewDialog = false;
        // Reset before posting, so the setSelection call in the posted code uses -1 unless a click
        // lands first.
        mListViewSelectedNum = -1;

        mActivity.runOnUiThread(new Runnable() {
            public final void run() {
                AlertDialog.Builder localBuilder = new AlertDialog.Builder(mActivity);
                localBuilder.setCancelable(true);
                localBuilder.setTitle(title_);
                localBuilder.setView(listView);

                localBuilder.setPositiveButton(positive_, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        mIsDissmissedListViewDialog = true;
                    }
                });

                localBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        mListViewSelectedNum = -1;
                        mIsDissmissedListViewDialog = true;
                    }
                });
                AlertDialog dlg = localBuilder.create();
                dlg.setCanceledOnTouchOutside(false);
                dlg.show();

                // Runs after show with the current value, normally -1 from the reset above;
                // getSelectedView may then return null, hence the check.
                listView.setSelection(mListViewSelectedNum);
                View view = listView.getSelectedView();
                if( view != null ) view.setBackgroundColor(color);
            }
        });
    }

    /**
     * Not cancelable, so it stays up until dissmissProgressDialog; a later call reuses the same
     * dialog object with the new message.
     */
    final void showProgressDialog(final String msg){
        mActivity.runOnUiThread(new Runnable() {
            public final void run() {
                if(mProgressDialog == null){
                    mProgressDialog = new ProgressDialog(mActivity);
                }
                mProgressDialog.setMessage(msg);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }});
    }

    /**
     * Entry point that takes the message as a UTF-8 ByteBuffer.
     */
    private void showProgressDialogBinding( Object msg ){
        showProgressDialog(bufferToString((ByteBuffer)msg));
    }

    /**
     * The chosen row is recorded on each tap, and neither a button nor a cancel clears it. After a
     * cancel, mSelectCancelableSelectedNum may therefore still hold a tapped row while the button
     * value stays -1.
     */
    private void showSelectCancelableDialog( Object title, Object positive, Object negative, Object[] item ){

        final String title_ = bufferToString((ByteBuffer)title);
        final String positive_ = bufferToString((ByteBuffer)positive);
        final String negative_ = bufferToString((ByteBuffer)negative);
        // item must be a ByteBuffer array; each entry is decoded in order into the same index.
        final String items[] = new String[((ByteBuffer[])item).length];
        {
            int i = 0;
            for( ByteBuffer buf : (ByteBuffer[])item ){
                items[i] = bufferToString(buf);
                i++;
            }
        }

        mIsDissmissedSelectCancelableDialog = false;
        mSelectCancelableSelectedNum = -1;
        mSelectCancelableSelectedButton = -1;

        mActivity.runOnUiThread(new Runnable() {
            public final void run() {
                AlertDialog.Builder localBuilder = new AlertDialog.Builder(mActivity);
                localBuilder.setCancelable(true);
                localBuilder.setTitle(title_);
                // Passing -1 as the checked item starts the list with no row checked.
                localBuilder.setSingleChoiceItems(items,-1,new DialogInterface.OnClickListener() {
                    public final void onClick( DialogInterface dialog, int which) {
                        mSelectCancelableSelectedNum = which;
                    }
                });

                localBuilder.setPositiveButton(positive_, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        mSelectCancelableSelectedButton = 0;
                        mIsDissmissedSelectCancelableDialog = true;
                    }
                });

                localBuilder.setNegativeButton(negative_, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        mSelectCancelableSelectedButton = 1;
                        mIsDissmissedSelectCancelableDialog = true;
                    }
                });

                localBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        mIsDissmissedSelectCancelableDialog = true;
                    }
                });
                AlertDialog dlg = localBuilder.create();
                dlg.setCanceledOnTouchOutside(false);
                dlg.show();
            }});
    }

    /**
     * Works like the cancelable variant but with one button. Here a cancel resets mSelectedNum to
     * -1, while the button keeps the last tapped row, or -1 if no row was tapped.
     */
    private void showSelectDialog( Object title, Object positive, Object[] item ){

        final String title_ = bufferToString((ByteBuffer)title);
        final String positive_ = bufferToString((ByteBuffer)positive);
        final String items[] = new String[((ByteBuffer[])item).length];

        {
            int i = 0;
            for( ByteBuffer buf : (ByteBuffer[])item ){
                items[i] = bufferToString(buf);
                i++;
            }
        }
        mIsDissmissedSelectDialog = false;
        mSelectedNum = -1;

        mActivity.runOnUiThread(new Runnable() {
            public final void run() {
                AlertDialog.Builder localBuilder = new AlertDialog.Builder(mActivity);
                localBuilder.setCancelable(true);
                localBuilder.setTitle(title_);
                localBuilder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog,int which) {
                        mSelectedNum = which;
                    }
                });

                localBuilder.setPositiveButton(positive_, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        mIsDissmissedSelectDialog = true;
                    }
                });

                localBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        mSelectedNum = -1;
                        mIsDissmissedSelectDialog = true;
                    }
                });
                AlertDialog dlg = localBuilder.create();
                dlg.setCanceledOnTouchOutside(false);
                dlg.show();
            }
        });
    }

    /**
     * Asks the games library for the largest snapshot payload, so callers can size their data
     * before writeSavedGames.
     */
    public int getMaxDataSize(){
        return Games.Snapshots.getMaxDataSize(mClient);
    }

    public int getStatusCode(){
        return mStatusCode;
    }

    /**
     * True after a read or write hit a conflict, until the next read, write or resolve clears it.
     */
    public boolean isConflict(){
        return mIsConflict;
    }

    public boolean isConnected(){
        return (mClient != null && mClient.isConnected());
    }

    /**
     * Set only by resolveConflict; read and write leave it as it was.
     */
    public boolean isResolveConflictFailed(){
        return mIsResolveConflictFailed;
    }

    /**
     * True when no read, write or resolve is pending; this is how a caller learns that a started
     * read or write has finished.
     */
    public boolean isWaiting(){
        return (mState == STATE_IDLE);
    }

    /**
     * Returns false with mStatusCode set to 2 or 1 and starts nothing; a true result only means
     * the open was started. The outcome arrives later in the callback, so the caller polls
     * isWaiting and then checks getStatusCode and isConflict.
     */
    public boolean readSavedGames(int saveSlotNo){
        if( !isConnected() ) {
            mStatusCode = 2;
            return false;
        }
        else if( mState != STATE_IDLE ) {
            mStatusCode = 1;
            return false;
        }

        // Set before the open so that a second call made before the callback fails with status 1.
        mState = STATE_READING;

        resetConflictState();

        String name = getSnapshotName(saveSlotNo);
        // Passing false means a missing slot is not created; the failure status then lands in
        // mStatusCode.
        PendingResult<Snapshots.OpenSnapshotResult> pendingResult =
                Games.Snapshots.open(mClient, name, false);

        if (mShowProgressDialog) {
            showProgressDialog("Now Loading...");
        }

        // スナップショット読みこみ処理コールバック
        pendingResult.setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
            @Override
            public void onResult(Snapshots.OpenSnapshotResult openSnapshotResult) {

                if (mShowProgressDialog) {
                    dissmissProgressDialog();
                }

                // Recorded first, because the read path below may overwrite it with
                // STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE.
                mStatusCode = openSnapshotResult.getStatus().getStatusCode();

                if (openSnapshotResult.getStatus().isSuccess()) {
                    // 読みこみ成功
                    try {
                        byte[] data = openSnapshotResult.getSnapshot().getSnapshotContents().readFully();
                        if( data != null ) {
                            // The bytes of a successful read go into mLocalData, the same field
                            // the conflict path uses for the local side.
                            mLocalData = ByteBuffer.allocateDirect(data.length);
                            mLocalData.order(java.nio.ByteOrder.nativeOrder());
                            mLocalData.put(data);
                        }
                    }
                    catch (IOException e) {
                        mStatusCode = GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE;
                    }
                    // Releases the opened snapshot without writing, whether or not the read threw.
                    Games.Snapshots.discardAndClose(mClient, openSnapshotResult.getSnapshot());
                }
                else if(openSnapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT){
                    // 衝突発生
                    handleConflictResult(openSnapshotResult);
                }
                // The state goes back to idle only once the data or the conflict is stored.
                mState = STATE_IDLE;
            }
        });

        return true;
    }

    /**
     * Blocks the calling thread on await for each try. It sends the stored server or local
     * snapshot under mConflictID, so a read or write must have stored a conflict first, and the
     * choice of side comes from mUseServerVersion. For example, conflict, conflict, success
     * returns true on the third try, while three conflicts in a row fall out of the loop and
     * return false.
     */
    public boolean resolveConflict(int saveSlotNo, boolean useServerVersion){
        if( !isConnected() ) {
            mStatusCode = 2;
            return false;
        }
        else if( mState != STATE_IDLE ) {
            mStatusCode = 1;
            return false;
        }
        mState = STATE_RESOLVING;

        for (int i = 0; i < MAX_RESOLVE_ATTEMPTS; i++){
            Snapshots.OpenSnapshotResult result;
            if( mUseServerVersion ) {
                result = Games.Snapshots.resolveConflict(mClient, mConflictID, mServerSnapshot).await();
                if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
                    // Stores the new conflict id and snapshots so the next try resolves against
                    // them.
                    handleConflictResult(result);
                    continue;
                }
            }
            else{
                result = Games.Snapshots.resolveConflict(mClient, mConflictID, mLocalSnapshot).await();
                if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
                    handleConflictResult(result);
                    continue;
                }
            }

            // Any status other than a conflict ends the loop; only a success clears the failure
            // flag, and the snapshot that it opens is closed.
            mStatusCode = result.getStatus().getStatusCode();
            mIsResolveConflictFailed = !result.getStatus().isSuccess();
            if (result.getStatus().isSuccess()) {
                Games.Snapshots.discardAndClose(mClient, result.getSnapshot());
            }
            mState = STATE_IDLE;
            resetConflictState();
            return result.getStatus().isSuccess();
        }

        // Reached only after MAX_RESOLVE_ATTEMPTS conflicts in a row.
        mState = STATE_IDLE;
        resetConflictState();
        mIsResolveConflictFailed = true;
        return false;
    }

    /**
     * resolveConflict reads this on its next call, and it stays set across calls.
     */
    public void setUseServerVersion(boolean useServerVersion){
        mUseServerVersion = useServerVersion;
    }

    /**
     * Launches the library's snapshot picker with adding and deleting allowed; the choice comes
     * back to the activity's onActivityResult under REQUEST_SELECT_SNAPSHOT.
     */
    public void showSavedGamesUI(){
        // get the select Intent
        String displayName = "Saved Games"; // displayed on screen
        boolean allowAdd = true; // snapshot can be created
        boolean allowDelete = true; // snapshot can be deleted
        // -1 is the library's value for no limit on how many snapshots are listed.
        int maxSnapshots = -1;
        Intent savedGameIntent = Games.Snapshots.getSelectSnapshotIntent(mClient, displayName, allowAdd, allowDelete, maxSnapshots);
        mActivity.startActivityForResult(savedGameIntent, REQUEST_SELECT_SNAPSHOT);
    }


    /**
     * data must be a ByteBuffer, as toByteArray expects. The method returns false with status 2 or
     * 1 just like readSavedGames, and true only means the open was started. The write then runs
     * through two callbacks, open and then commit.
     */
    public boolean writeSavedGames( int saveSlotNo, Object data ){
        if( !isConnected() ) {
            mStatusCode = 2;
            return false;
        }
        else if( mState != STATE_IDLE ) {
            mStatusCode = 1;
            return false;
        }

        resetConflictState();

        mState = STATE_WRITING;
        String name = getSnapshotName(saveSlotNo);

        // Passing true creates the snapshot when the slot has none yet.
        PendingResult<Snapshots.OpenSnapshotResult> openResult =
                Games.Snapshots.open(mClient, name, true);

        if (mShowProgressDialog) {
            showProgressDialog("Now update...");
        }

        // スナップショット書き込み処理コールバック
        openResult.setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
            @Override
            public void onResult(Snapshots.OpenSnapshotResult openSnapshotResult) {
                if (mShowProgressDialog) {
                    dissmissProgressDialog();
                }

                mStatusCode = openSnapshotResult.getStatus().getStatusCode();
                // On success the state stays writing, so pollers stay blocked until the commit
                // callback runs; every failure path ends idle below.

                if (openSnapshotResult.getStatus().isSuccess()) {
                    // スナップショットデータを書き込み
                    openSnapshotResult.getSnapshot().getSnapshotContents().writeBytes(toByteArray((ByteBuffer) data));

                    // The bytes were written into the open contents just above; commitAndClose
                    // with EMPTY_CHANGE commits them and leaves the snapshot's metadata unchanged.
                    PendingResult<Snapshots.CommitSnapshotResult> commitResult =
                            Games.Snapshots.commitAndClose(mClient, openSnapshotResult.getSnapshot(), SnapshotMetadataChange.EMPTY_CHANGE);

                    // Posted after the open dialog's dismiss, so the two UI-thread tasks run in
                    // that order and this message stays up until the commit callback.
                    if (mShowProgressDialog) {
                        showProgressDialog("Now comitting...");
                    }

                    // スナップショット書き込み結果コールバック
                    commitResult.setResultCallback(new ResultCallback<Snapshots.CommitSnapshotResult>() {
                        @Override
                        public void onResult(Snapshots.CommitSnapshotResult commitSnapshotResult) {
                            if (mShowProgressDialog) {
                                dissmissProgressDialog();
                            }

                            // The commit status replaces the open status, and this is the only
                            // place where a successful write returns to idle.
                            mStatusCode = commitSnapshotResult.getStatus().getStatusCode();
                            mState = STATE_IDLE;
                            if (commitSnapshotResult.getStatus().isSuccess()) {
                                // 書き込み成功
                            } else {
                                // 書き込み失敗
                            }
                        }
                    });
                } else if( openSnapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT){
                    // A conflict on open stores both sides and writes nothing; the caller settles
                    // it with resolveConflict.
                    handleConflictResult(openSnapshotResult);
                }
                if (!openSnapshotResult.getStatus().isSuccess()) {
                    mState = STATE_IDLE;
                }
                    }
                });
        return true;
    }
}
