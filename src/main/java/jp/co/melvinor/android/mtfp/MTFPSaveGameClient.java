/*
 * Wraps the Google Play Games saved-games API so that a caller can start a read, write or conflict
 * resolve and then poll for the result. readSavedGames, writeSavedGames and resolveConflict each
 * pass canStartOperation, set a busy state and start an asynchronous task chain. The chain's
 * callbacks later fill mStatusCode, the byte buffers and the conflict fields, and return the state
 * to idle. Reads and writes both open a numbered slot through openSnapshot. A conflict is kept by
 * saveConflictData so that resolveConflict can keep one side, chosen by mUseServerVersion. A set
 * of modal dialogs is also built from UTF-8 byte buffers on the UI thread, and each records its
 * outcome in flag and index fields.
 */
package jp.co.melvinor.android.mtfp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//セーブデータ扱うクラス
public class MTFPSaveGameClient {
    /**
     * Log tag used for every Log call in this class.
     */
    public static final String TAG = "MTFPSaveGameClient";

    // Request code used to invoke sign in user interactions.
    private static final int RC_SAVED_GAMES = 9009;

    /**
     * Status code stored when a read or write finds a conflict; the caller then sees isConflict()
     * true and can call resolveConflict.
     */
    private static final int STATUS_CONFLICT = 100001;
    /**
     * Only this state lets canStartOperation return true, so one operation runs at a time.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_READING = 1;
    private static final int STATE_WRITING = 3;
    private static final int STATE_RESOLVING = 4;
    /**
     * Passed to resolveConflictWithRetries as the starting count, which gives up to four resolve
     * calls in all (counts 3, 2, 1 and 0) before giving up.
     */
    private static final int MAX_RESOLVE_RETRIES = 3; // number of conflict retries to resolve per operation.

    /**
     * Built lazily on the UI thread and reused for the loading, writing and committing messages.
     */
    private AlertDialog mProgressDialog;

    private Activity mActivity;
    /**
     * Set true when resolveConflict starts and cleared only when a resolve ends without a new
     * conflict, so it stays true after every failure or exhausted retry.
     */
    private boolean mIsResolveConflictFailed;
    private boolean mSuccess;
    /**
     * Last result: 0 on success, STATUS_CONFLICT, the fixed codes set by the read and write paths,
     * an ApiException's code, or the code set by canStartOperation.
     */
    private int mStatusCode;
    /**
     * One of the STATE_ constants; callbacks return it to STATE_IDLE when an operation ends.
     */
    private int mState;

    /**
     * Set from the conflict's conflicting snapshot; resolveConflictWithRetries keeps this side
     * unless mUseServerVersion is true.
     */
    private Snapshot mLocalSnapshot;
    /**
     * Set from the conflict's main snapshot; it is rejected and closed by default.
     */
    private Snapshot mServerSnapshot;
    /**
     * After a read, this holds the slot's bytes; after a conflict, it holds the conflicting
     * snapshot's bytes. The buffer is direct, in native order, and left with its position at its
     * end after the put.
     */
    private ByteBuffer mLocalData;
    private ByteBuffer mServerData;
    /**
     * Id passed to resolveConflict; resetConflictState clears it, and the snapshots stay set.
     */
    private String mConflictID;
    private boolean mSnapshotSelected = false;
    private boolean mIsConflict;

    private MTFPGoogleSignIn mSignIn;

    /**
     * Gates every show and dismiss of the progress dialog.
     */
    private boolean mShowProgress = true;
    /**
     * saveConflictData resets this to false, so setUseServerVersion must be called after a
     * conflict is stored and before resolveConflict.
     */
    private boolean mUseServerVersion;

    private String mWritingMessage = "Now update...";
    private String mCommittingMessage = "Now committing...";
    private String mLoadingMessage = "Now Loading...";

    /**
     * Stays -1 until getMaxDataSize first runs.
     */
    private int mMaxDataSize;
    private boolean mIsPending;
    
    /**
     * The dialog flags below are reset before each dialog is posted and set by its button or
     * cancel callbacks, which run on the UI thread.
     */
    private boolean mIsDissmissedConfirmDialog;
    private boolean mIsCanceledConfirmDialog;
    private boolean mIsDissmissedListViewDialog;
	private int mListViewSelectedNum;
	private boolean mIsDissmissedSelectCancelableDialog;
	private int mSelectCancelableSelectedButton;
	private int mSelectCancelableSelectedNum;
	private boolean mIsDissmissedSelectDialog;
	private int mSelectedNum;
	private boolean mIsDissmissedInfoDialog;
	private boolean mConfirmedResult;

    /**
     * Takes the sign-in object from the helper once. The object starts idle, with no conflict and
     * no size limit set yet.
     */
    public MTFPSaveGameClient(Activity activity, GameHelper gameHelper) {
    	mSignIn = gameHelper.getSignIn();
        mActivity = activity;
        mState = STATE_IDLE;
        mIsConflict = false;
        mSuccess = false;
        mIsResolveConflictFailed = false;
        mUseServerVersion = false;
        mIsPending = false;
        mMaxDataSize = -1;
    }


    // Should be called by Activity.onActivityResult().
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    }

    //オープンできるセーブスロット生成
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> openSnapshot(final int number, final boolean create) {
        final String name;
        name = snapshotName(number);
        // A copy of the slot still held open is released, unsaved, before the open; the saved data
        // stays. A failed release still runs the open, since continueWithTask runs on failure too.
        return SnapshotsManager.getInstance().deleteSnapshot(name)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@android.support.annotation.NonNull Exception e) {
                        // Records the status code only: the open below still runs after this, and
                        // its result ends the operation.
                        handleError(e);
                    }
                })
                .continueWithTask(new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
                    @Override
                    public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(@android.support.annotation.NonNull Task<Result> task) {
                        // Both readSavedGames and writeSavedGames go through here; create is false
                        // for reads and true for writes.
                        return SnapshotsManager.getInstance().openSnapshot(mSignIn.getGamesClient(), name, create)
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@android.support.annotation.NonNull Exception e) {
                                        // The open failed, so the operation ends here: status
                                        // comes from an ApiException, the state goes idle and the
                                        // progress dialog closes. For reads, this listener is the
                                        // only path that ends the operation on failure.
                                        handleFailure(e, true, STATE_IDLE);
                                    }
                                });
                    }
                });
    }

    //セーブ
    private Task<SnapshotMetadata> commitSnapshot(Snapshot snapshot, Object snapshotDataObj) {
        // Replaces the contents with toByteArray's result; for a heap buffer, that is the whole
        // backing array, whatever its position and limit.
        snapshot.getSnapshotContents().writeBytes(toByteArray((ByteBuffer)snapshotDataObj));
        // No metadata fields are set, so only the contents change.
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().build();
        return SnapshotsManager.getInstance().writeSnapshot(mSignIn.getGamesClient(), snapshot, metadataChange);
    }

    private String snapshotName(int number) {
        // Slot 2 maps to the name "Snapshot-2"; each number is its own snapshot.
        return "Snapshot-" + String.valueOf(number);
    }


    /**
     * Clears the conflict flag and both data buffers, which also drops data from an earlier read.
     * mLocalSnapshot and mServerSnapshot keep their values.
     */
    private void resetConflictState() {
        mIsConflict = false;
        mLocalData = null;
        mServerData = null;
        mConflictID = null;
    }

    //スロットへの上書きを解決
    private void resolveConflictWithRetries(final int number, final int retries) {
        // By default, the server snapshot is rejected and the local one kept; mUseServerVersion
        // swaps the two roles.
        Snapshot snapshotToReject;
        Snapshot snapshotToResolve;
        snapshotToReject = mServerSnapshot;
        snapshotToResolve = mLocalSnapshot;

        if (mUseServerVersion) {
            Snapshot temp = snapshotToReject;
            snapshotToReject = snapshotToResolve;
            snapshotToResolve = temp;
        }
        // The rejected copy is closed without waiting; a failed close only records the status code
        // and does not stop the resolve.
        SnapshotsManager.getInstance()
                .closeSnapshot(mSignIn.getGamesClient(), snapshotToReject)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@android.support.annotation.NonNull Exception e) {
                        handleError(e);
                    }
                });

        // Copied to a final local so the callback can close the kept snapshot if the resolve
        // fails.
        final Snapshot finalToKeepSnapshot = snapshotToResolve;
        SnapshotsManager.getInstance()
                .resolveConflict(mSignIn.getGamesClient(), mConflictID, snapshotToResolve)
                .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onComplete(@android.support.annotation.NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        // A failed resolve ends the operation with mIsResolveConflictFailed still
                        // true and the kept snapshot closed.
                        if (!task.isSuccessful()) {
                            setState(STATE_IDLE);
                            resetConflictState();
                            handleError(task.getException());

                            // close the unresolved snapshot:
                            SnapshotsManager.getInstance()
                                    .closeSnapshot(mSignIn.getGamesClient(), finalToKeepSnapshot)
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@android.support.annotation.NonNull Exception e) {
                                            handleError(e);
                                        }
                                    });
                            return;
                        }

                        SnapshotsClient.DataOrConflict<Snapshot> resultFromResolution = task.getResult();
                        // A resolve can raise a fresh conflict; its snapshots replace the stored
                        // ones and the resolve runs again, until the retries are used up.
                        if (resultFromResolution.isConflict()) {
                            // With no retries left, the operation ends as failed and the new
                            // conflict is dropped, not stored.
                            if (retries <= 0) {
                                // give up: mIsResolveConflictFailed stays true
                                setState(STATE_IDLE);
                                resetConflictState();
                                return;
                            }
                            // try again
                            saveConflictData(resultFromResolution);
                            // saveConflictData has just reset mUseServerVersion to false, so every
                            // retry keeps the local side of the new conflict.
                            resolveConflictWithRetries(number, retries - 1);
                        } else {
                            // Success: the failure flag clears and the resolved snapshot is closed
                            // without waiting.
                            mIsResolveConflictFailed = false;
                            setState(STATE_IDLE);
                            resetConflictState();
                            SnapshotsManager.getInstance()
                                    .closeSnapshot(mSignIn.getGamesClient(),
                                            resultFromResolution.getData())
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@android.support.annotation.NonNull Exception e) {
                                            handleError(e);
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Does nothing for a result without a conflict. Otherwise it stores both snapshots, the
     * conflict id and a copy of each side's bytes.
     */
    private void saveConflictData(SnapshotsClient.DataOrConflict<Snapshot> result) {
        if (!result.isConflict()) {
            return;
        }

        // Clears the previous buffers first, so a failed read below leaves that side null, not
        // stale.
        resetConflictState();
        mIsConflict = true;
        // The side to keep goes back to local for each new conflict.
        mUseServerVersion = false;

        SnapshotsClient.SnapshotConflict conflict = result.getConflict();
        mServerSnapshot = conflict.getSnapshot();
        mLocalSnapshot = conflict.getConflictingSnapshot();
        mConflictID = conflict.getConflictId();

        try {
            // A read failure is only logged, so one side can be filled while the other stays null.
            byte[] localData = mLocalSnapshot.getSnapshotContents().readFully();
            if (localData != null) {
                // Copied into a direct buffer in native order, like the buffer filled by
                // readSavedGames.
                mLocalData = ByteBuffer.allocateDirect(localData.length);
                mLocalData.order(ByteOrder.nativeOrder());
                mLocalData.put(localData);
            }
        } catch (IOException e) {
        	Log.debug(MTFPSaveGameClient.TAG, "saveConflictData : save local data failed when conflict occurs!");
        }

        try {
            byte[] serverData = mServerSnapshot.getSnapshotContents().readFully();
            if (serverData != null) {
                mServerData = ByteBuffer.allocateDirect(serverData.length);
                mServerData.order(ByteOrder.nativeOrder());
                mServerData.put(serverData);
            }
        } catch (IOException e) {
        	Log.debug(MTFPSaveGameClient.TAG, "saveConflictData : save server data failed when conflict occurs!");
        }
    }


    /**
     * An endState of -2 leaves the state alone, and showProgress false leaves the dialog alone, so
     * only the status code can change.
     */
    private void handleError(Exception e) {
        handleFailure(e, false, -2);
    }

    private void handleFailure(Exception e,
                               boolean showProgress,
                               int endState) {
        // Only an ApiException updates the status code; other exceptions, and null, leave the
        // previous code in place.
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            setStatusCode(apiException.getStatusCode());
        }
        // A value of -2 or below means "keep the current state"; STATE_IDLE (0) and the other
        // states pass this test.
        if(endState > -2) {
            setState(endState);
        }
        if(mShowProgress && showProgress) {
            dissmissProgressDialog();
        }

    }

    /**
     * A heap buffer returns its backing array itself, not a copy. A direct buffer is read for
     * capacity bytes from its current position, so it must be at position 0 with its limit at
     * capacity, and this read moves the position.
     */
    private byte[] toByteArray(ByteBuffer buffer) {
        byte[] data;
        if (buffer.hasArray()) {
            data = buffer.array();
        } else {
            data = new byte[buffer.capacity()];
            buffer.get(data);
        }
        return data;
    }
    //ステートが0やったら待機状態
    private int getState() {
        return mState;
    }

    private String bufferToString(ByteBuffer buffer){
    	// Decodes the bytes as UTF-8. The dialog methods use this to turn each ByteBuffer argument
    	// into text.
    	return new String(toByteArray(buffer), Charset.forName("UTF-8"));
    }
    
    private void setState(int stateCode) {
        this.mState = stateCode;
    }

    private void setStatusCode(int statusCode) {
        this.mStatusCode = statusCode;
    }


    /**
     * Returns true only when the user is signed in and the state is idle, and it then leaves
     * mStatusCode untouched. A refusal stores SIGN_IN_REQUIRED when the user is not signed in, or
     * 8 when an operation is still running.
     */
    private boolean canStartOperation() {
        int statusCode;
        if (!isConnected()) {
            statusCode = CommonStatusCodes.SIGN_IN_REQUIRED;
        } else if (isWaiting()) {
            return true;
        } else {
            statusCode = 8;
        }
        mStatusCode = statusCode;

        return false;
    }

    //プログレスダイアログ閉じる
  
    private void dissmissProgressDialog(){
    	// Runs on the UI thread. The null check covers a dismiss before any progress dialog was
    	// created, and the dialog is kept for reuse.
    	mActivity.runOnUiThread(new Runnable() {
    		public void run() {
    			if(mProgressDialog != null){
    				mProgressDialog.dismiss();
    			}
    		}
    	});
    }
    
    /**
     * Each argument must be a ByteBuffer of UTF-8 text. mConfirmedResult is true only for the yes
     * button. The back key sets both the canceled and dismissed flags.
     */
    private void showConfirmDialog(Object messageObj, Object titleObj, Object yesObj, Object noObj)
    {
    	final String message = bufferToString((ByteBuffer)messageObj);
    	final String title = bufferToString((ByteBuffer)titleObj);
    	final String yesButton = bufferToString((ByteBuffer)yesObj);
    	final String noButton = bufferToString((ByteBuffer)noObj);

    	// The flags are reset on the calling thread before posting, so they read false until the
    	// user acts.
    	mIsDissmissedConfirmDialog = false;
    	mIsCanceledConfirmDialog = false;
    	mActivity.runOnUiThread(new Runnable() {
    		public void run() {
    	    	AlertDialog.Builder listbox = new AlertDialog.Builder(mActivity);
    	    	//ダイアログのアイコン、タイトル、メッセージを設定
    	    	listbox.setIcon(android.R.drawable.ic_dialog_alert);
    	    	listbox.setCancelable(true);
    	    	listbox.setTitle(title);
    	    	listbox.setMessage(message);
    	    	//ボタンを追加
    	    	listbox.setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int which) {
    	        	mIsDissmissedConfirmDialog = true;
    	        	mConfirmedResult = true;
    	        	}
    	    	});
    	    	listbox.setNegativeButton(noButton, new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int which) {
    	        	mIsDissmissedConfirmDialog = true;
    	        	mConfirmedResult = false;
    	        	}
    	    	});
    	    	
    	    	listbox.setOnCancelListener(new DialogInterface.OnCancelListener() {
    	    		public void onCancel(DialogInterface dialog) {
    	    			mIsCanceledConfirmDialog = true;
    	    			mIsDissmissedConfirmDialog = true;
    	    			mConfirmedResult = false;
    	    		}
    	    	});
    	    	
    	    	//ダイアログ表示
    	    	AlertDialog alertDialog = listbox.create();
    	    	// Touching outside does nothing, so only the buttons or the back key can close the
    	    	// dialog.
    	    	alertDialog.setCanceledOnTouchOutside(false);
    	    	alertDialog.show();
    		}
    	});
    }

    /**
     * Shows a message with one button; the button and the back key both set
     * mIsDissmissedInfoDialog, so they cannot be told apart.
     */
    private void showInfoDialog(Object messageObj, Object titleObj, Object buttonObj)
    {
    	final String message = bufferToString((ByteBuffer)messageObj);
    	final String title = bufferToString((ByteBuffer)titleObj);
    	final String buttonMessage = bufferToString((ByteBuffer)buttonObj);

    	mIsDissmissedInfoDialog = false;
    	mActivity.runOnUiThread(new Runnable() {
    		public void run() {
    	    	AlertDialog.Builder listbox = new AlertDialog.Builder(mActivity);
    	    	//ダイアログのアイコン、タイトル、メッセージを設定
    	    	listbox.setIcon(android.R.drawable.ic_dialog_info);
    	    	listbox.setTitle(title);
    	    	listbox.setMessage(message);
    	    	//ボタンを追加
    	    	listbox.setPositiveButton(buttonMessage, new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int which) {
    	        	mIsDissmissedInfoDialog = true;
    	        	}
    	    	});
    	    	
    	    	listbox.setOnCancelListener(new DialogInterface.OnCancelListener() {
    	    		public void onCancel(DialogInterface dialog) {
    	    			mIsDissmissedInfoDialog = true;
    	    		}
    	    	});
    	    	
    	    	//ダイアログ表示
    	    	AlertDialog alertDialog = listbox.create();
    	    	alertDialog.setCanceledOnTouchOutside(false);
    	    	alertDialog.show();
    		}
    	});
    }
    
    /**
     * Builds one two-line row per item, pairing itemList[i] with subItemList[i], so subItemList
     * must be at least as long as itemList. A row tap stores its position; the close button keeps
     * the last tapped position, and cancel resets it to -1.
     */
    private void showListViewDialog(Object titleObj, Object closeObj, Object[] itemListObj, Object[] subItemListObj){
    	final String title = bufferToString((ByteBuffer)titleObj);
    	final String close = bufferToString((ByteBuffer)closeObj);
    	final ByteBuffer[] itemList = (ByteBuffer[])itemListObj;
    	final ByteBuffer[] subItemList = (ByteBuffer[])subItemListObj;

        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        for(int i = 0; i < itemList.length; i++){
            Map<String, String> item = new HashMap<String, String>();
            item.put("item", bufferToString(itemList[i]));
            item.put("subitem", bufferToString(subItemList[i]));
            data.add(item);
        }
        final SimpleAdapter adapter = new SimpleAdapter(mActivity,
                data,
                android.R.layout.simple_list_item_2,
                new String[] { "item", "subitem" },
                new int[] { android.R.id.text1, android.R.id.text2 });
        
        final ListView listView = new ListView(mActivity);
        TypedValue tv = new TypedValue();
    	// Resolves the theme's activated highlight colour; the same colour paints the list
    	// selector and the initially selected row.
    	mActivity.getTheme().resolveAttribute(android.R.attr.colorActivatedHighlight, tv, true);
    	final int color = mActivity.getResources().getColor(tv.resourceId);
    	listView.setSelector(new PaintDrawable(color));
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mListViewSelectedNum = position;
			}
        	
        });
    	// Reset before posting; mListViewSelectedNum stays -1 until a row is tapped.
    	mIsDissmissedListViewDialog = false;
    	mListViewSelectedNum = -1;
        mActivity.runOnUiThread(new Runnable() {
      		public void run() {
      	    	AlertDialog.Builder listbox = new AlertDialog.Builder(mActivity);
      	    	
      	    	listbox.setCancelable(true);
      	    	listbox.setTitle(title);
      	    	listbox.setView(listView);
      	    	listbox.setPositiveButton(close, new DialogInterface.OnClickListener (){
      	    		public void onClick(DialogInterface dialog, int which){
      	    			mIsDissmissedListViewDialog = true;
      	    			}});
      	    	listbox.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	    		public void onCancel(DialogInterface dialog) {
        	    			mListViewSelectedNum = -1;
        	    			mIsDissmissedListViewDialog = true;
        	    		}
        	    	});
      	    	AlertDialog alertDialog = listbox.create();
      	    	alertDialog.setCanceledOnTouchOutside(false);
      	    	alertDialog.show();
      	    	//リストビュー初期に選択されいているものを表示
      	    	listView.setSelection(mListViewSelectedNum);
      	    	View view = listView.getSelectedView();
      	    	if(view != null){
      	    		view.setBackgroundColor(color);
      	    	}
      		}
        });
    }

    //プログレスダイアログ表示
    private void showProgressDialog(final String message) {
    	// Creates the dialog on first use, then only swaps its message. The dialog is not
    	// cancelable, so only dissmissProgressDialog closes it.
    	mActivity.runOnUiThread(new Runnable() {
    		public void run() {
    			if (mProgressDialog == null) {
    				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    				mProgressDialog = builder.create();
    			}

    			mProgressDialog.setMessage(message);
    			mProgressDialog.setCancelable(false);
    			mProgressDialog.show();
    		}
    	});
    }

    /**
     * Same as showProgressDialog, but the message arrives as a UTF-8 ByteBuffer.
     */
    private void showProgressDialogBinding(Object messageObj)
    {
    	final String message = bufferToString((ByteBuffer)messageObj);
    	showProgressDialog(message);
    }
    
    /**
     * mSelectCancelableSelectedButton ends as 0 for ok, 1 for ng and -1 after a cancel. The tapped
     * item index is kept even after a cancel, and it stays -1 if no item was tapped.
     */
    private void showSelectCancelableDialog(Object titleObj, Object okObj, Object ngObj, Object[] itemListObj)
    {
    	final String title = bufferToString((ByteBuffer)titleObj);
    	final String ok = bufferToString((ByteBuffer)okObj);
    	final String ng = bufferToString((ByteBuffer)ngObj);
    	final ByteBuffer[] byteBufItemList = (ByteBuffer[])itemListObj;
    	
    	final String itemList[] = new String[byteBufItemList.length];
    	{
    		int index = 0;
    		for(ByteBuffer e : byteBufItemList){
    			itemList[index++] = bufferToString(e);
    		}
    	}
    	mIsDissmissedSelectCancelableDialog = false;
    	mSelectCancelableSelectedNum = -1;
    	mSelectCancelableSelectedButton = -1;
    	mActivity.runOnUiThread(new Runnable() {
    		public void run() {
    			AlertDialog.Builder listbox = new AlertDialog.Builder(mActivity);

    			listbox.setCancelable(true);
    	    	listbox.setTitle(title);
    	    	listbox.setSingleChoiceItems(itemList, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectCancelableSelectedNum = which;
                    }
                });
    	    	listbox.setPositiveButton(ok, new DialogInterface.OnClickListener (){
    	    		public void onClick(DialogInterface dialog, int which){
    	    			mSelectCancelableSelectedButton = 0;
    	    			mIsDissmissedSelectCancelableDialog = true;
    	    			}});
    	    	listbox.setNegativeButton(ng, new DialogInterface.OnClickListener (){
    	    		public void onClick(DialogInterface dialog, int which){
    	    			mSelectCancelableSelectedButton = 1;
    	    			mIsDissmissedSelectCancelableDialog = true;
    	    			}});

    	    	listbox.setOnCancelListener(new DialogInterface.OnCancelListener() {
    	    		public void onCancel(DialogInterface dialog) {
    	    			mIsDissmissedSelectCancelableDialog = true;
    	    		}
    	    	});
    	    	
    	    	//リストボックス表示
    	    	AlertDialog alertDialog = listbox.create();
    	    	alertDialog.setCanceledOnTouchOutside(false);
    	    	alertDialog.show();
    		}
    	});
    }
    
    /**
     * Single-choice list with one button: the button keeps the last tapped index, and cancel
     * resets it to -1.
     */
    private void showSelectDialog(Object titleObj, Object buttonObj, Object[] itemListObj)
    {
    	final String title = bufferToString((ByteBuffer)titleObj);
    	final String button = bufferToString((ByteBuffer)buttonObj);
    	final ByteBuffer[] byteBufItemList = (ByteBuffer[])itemListObj;
    	
    	final String itemList[] = new String[byteBufItemList.length];
    	{
    		int index = 0;
    		for(ByteBuffer e : byteBufItemList){
    			itemList[index++] = bufferToString(e);
    		}
    	}
    	mIsDissmissedSelectDialog = false;
    	mSelectedNum = -1;
    	mActivity.runOnUiThread(new Runnable() {
    		public void run() {
    	    	AlertDialog.Builder listbox = new AlertDialog.Builder(mActivity);
    	    	listbox.setCancelable(true);
    	    	listbox.setTitle(title);
    	    	listbox.setSingleChoiceItems(itemList, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectedNum = which;
                    }
                });
    	    	listbox.setPositiveButton(button, new DialogInterface.OnClickListener (){
    	    		public void onClick(DialogInterface dialog, int which){
    	    			mIsDissmissedSelectDialog = true;
    	    			}});
    	    	
    	    	listbox.setOnCancelListener(new DialogInterface.OnCancelListener() {
    	    		public void onCancel(DialogInterface dialog) {
    	    			mSelectedNum = -1;
    	    			mIsDissmissedSelectDialog = true;
    	    		}
    	    	});
    	    	//リストボックス表示
    	    	AlertDialog alertDialog = listbox.create();
    	    	alertDialog.setCanceledOnTouchOutside(false);
    	    	alertDialog.show();
    		}
    	});
    }

    /**
     * Always sets and returns 3*1024*1024 = 3145728 bytes, so the >= 0 test in isConnected always
     * passes.
     */
    public int getMaxDataSize() {
		mMaxDataSize = 3*1024*1024;

		return mMaxDataSize;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isConflict() {
        return mIsConflict;
    }

    /**
     * Effectively the sign-in state, since getMaxDataSize is never negative once called.
     */
    public boolean isConnected() {
        if(mSignIn.isSignedIn())
        	return (getMaxDataSize() >= 0);
        else
        	return false;
    }

    public boolean isResolveConflictFailed() {
        return mIsResolveConflictFailed;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    //待機状態か
    public boolean isWaiting() {
    	// True when no read, write or resolve is running, and also before the first operation.
    	return getState() == STATE_IDLE;
    }

    //セーブデータ読み込み
    public boolean readSavedGames(final int number) {
        // Returns false without starting when canStartOperation refuses, and its status code then
        // explains why.
        if (!canStartOperation()) {
            return false;
        }

        setState(STATE_READING);
        // Clears mLocalData, so after this read it holds only this slot's bytes or stays null.
        resetConflictState();
        if(mShowProgress)
            showProgressDialog(mLoadingMessage);
        // create is false, so the open does not create a missing slot.
        openSnapshot(number, false)
                .addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> result) {
                    	Snapshot snapshot = null;
                    	if(!result.isConflict()){
                    		snapshot = result.getData();
                    	}
                        if (result.isConflict()) {
                        	// A conflict leaves both sides in mLocalData and mServerData and sets
                        	// isConflict(); resolveConflict can then finish it.
                        	setStatusCode(STATUS_CONFLICT);
                            saveConflictData(result);
                        } else {
                            if (snapshot != null) {
                            	
                                try {
                                    byte[] data = snapshot.getSnapshotContents().readFully();
                                    // Non-empty contents are copied and give status 0, for example
                                    // a 512-byte save gives a 512-byte mLocalData.
                                    if (data != null && data.length > 0) {
                                        mLocalData = ByteBuffer.allocateDirect(data.length);
                                        mLocalData.order(ByteOrder.nativeOrder());
                                        mLocalData.put(data);
                                        setStatusCode(0);
                                    } else {
                                        // empty save data
                                        setStatusCode(26570);
                                    }
                                } catch (IOException e) {
                                    // 26572: the contents could not be read, so no data is loaded.
                                    setStatusCode(26572);
                                    Log.debug(MTFPSaveGameClient.TAG, "Exception reading snapshot when loading: " + e.getMessage());
                                }
                               
                                // The snapshot is closed without waiting. A failed close runs
                                // handleFailure, which sets idle again and dismisses the dialog.
                                SnapshotsManager.getInstance().closeSnapshot(mSignIn.getGamesClient(), snapshot)
                                		.addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@android.support.annotation.NonNull Exception e) {
                                                handleFailure(e, true, STATE_IDLE);
                                            }
                                        });
                            } else {
                                // A result with no snapshot gives the same code as an empty save.
                                setStatusCode(26570);
                            }
                        }
                        // The state goes idle before the close above completes.
                        setState(STATE_IDLE);
                        if(mShowProgress)
                            dissmissProgressDialog();
                    }
                });

        // True means only that the read started; completion shows as isWaiting() true with the
        // result in getStatusCode().
        return true;
    }

    //セーブ名の衝突の解決
    public boolean resolveConflict(int number, boolean useServerVersion) {
        if (!canStartOperation()) {
            return false;
        }

        setState(STATE_RESOLVING);
        // Preset to true so that every path other than a clean resolve reports failure.
        mIsResolveConflictFailed = true;
        resolveConflictWithRetries(number, MAX_RESOLVE_RETRIES);
        return true;
    }

    /**
     * Must be called after the conflict is stored, because saveConflictData resets this choice.
     */
    public void setUseServerVersion(boolean useServerVersion) {
        mUseServerVersion = useServerVersion;
    }


    //セーブデータの選択、管理画面呼び出し
    public void showSavedGamesUI() {
        final String GMS_TITLE = "Saved Games";
        final boolean GMS_ALLOW_ADD_BTN = true;
        final boolean GMS_ALLOW_DELETE = true;
        final int GMS_MAX_ITEM = -1;
        // Runs without canStartOperation and does not change the state; the picker starts with
        // RC_SAVED_GAMES as its request code.
        mSignIn.getGamesClient().getSelectSnapshotIntent(GMS_TITLE, GMS_ALLOW_ADD_BTN, GMS_ALLOW_DELETE, GMS_MAX_ITEM)
                .addOnCompleteListener(new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(@android.support.annotation.NonNull Task<Intent> task) {
                        if (task.isSuccessful()) {
                            mActivity.startActivityForResult(task.getResult(), RC_SAVED_GAMES);
                        } else {
                            // Only the status code is recorded when the picker intent cannot be
                            // built.
                            handleError(task.getException());
                        }
                    }
                });
    }

    //セーブ書き込み
    public boolean writeSavedGames(final int number, Object savedData) {
        // Returns false without starting when canStartOperation refuses.
        if (!canStartOperation()) {
            return false;
        }

        setState(STATE_WRITING);
        resetConflictState();
        if(mShowProgress)
        	showProgressDialog(mWritingMessage);
        // The data must be a ByteBuffer; it is only converted later, in commitSnapshot.
        final Object snapshotDataObj = savedData;
        // create is true, so a missing slot is created.
        openSnapshot(number, true).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override
            public void onComplete(@android.support.annotation.NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                if (task.isSuccessful()) {
                    SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                    if (result != null) {
                        if (result.isConflict()) {
                            // On a conflict, savedData is not written; the conflict is stored and
                            // the operation ends with STATUS_CONFLICT.
                            saveConflictData(result);
                            if(mShowProgress)
                        	    dissmissProgressDialog();
                            setStatusCode(STATUS_CONFLICT);
                            setState(STATE_IDLE);
                            return;
                        } else {
                            if (result.getData() != null) {
                            	// Replaces the writing message in the same progress dialog.
                            	if(mShowProgress)
                            		showProgressDialog(mCommittingMessage);
                                commitSnapshot(result.getData(), snapshotDataObj)
                                        .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                            @Override
                                            public void onComplete(@android.support.annotation.NonNull Task<SnapshotMetadata> task) {
                                                // A failed commit gives 26573; handleFailure then
                                                // replaces it with an ApiException's own code.
                                                setStatusCode(task.isSuccessful() ? 0 : 26573);
                                                // Success or failure, the write ends idle here, once
                                                // the commit completes.
                                                setState(STATE_IDLE);
                                                if(mShowProgress)
                                                	dissmissProgressDialog();
                                                if (task.isSuccessful()) {
                                                	Log.info(MTFPSaveGameClient.TAG, "Snapshot saved!");
                                                } else {
                                                    // For an ApiException, this overwrites 26573 with
                                                    // the exception's code; the dialog dismiss runs a
                                                    // second time, which the null check allows.
                                                    handleFailure(task.getException(), true, STATE_IDLE);
                                                }
                                            }
                                        });
                                // the state stays busy until the commit completes
                                return;
                            } else {
                            	// The open returned no snapshot, so nothing is written.
                            	if(mShowProgress)
                        		    dissmissProgressDialog();
                                // empty save data
                                setStatusCode(26570);
                            }
                        }
                    } else {
                    	// The open task succeeded but returned no result.
                    	if(mShowProgress)
                    		dissmissProgressDialog();
                        // open failed
                        setStatusCode(26573);
                    }
                } else {
                	// A failed open also ran handleFailure in openSnapshot; this path ends with
                	// 26573.
                	if(mShowProgress)
                		dissmissProgressDialog();
                    setStatusCode(26573);
                }
                // Every path except the conflict return and the started commit ends idle here.
                setState(STATE_IDLE);
            }
        });
        return true;
    }

}
