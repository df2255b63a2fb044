/*
 * Reads and writes string settings in one private SharedPreferences file through one shared
 * Editor. Integer keys map to PrefKey by ordinal, so 0 is IS_NOT_FIRST_TIME_TITLE and 1 is
 * IS_END_TIME_SIGNED_IN. Puts are buffered until commit writes them.
 */
package jp.co.melvinor.android.mtfp;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore
{
	private final String PREFS_NAME_APP = "AppSharedPrefereneces";
	private final String GAME_PREFS_NAME="GS5_SHARED_PREFS";
	 /**
	  * Order matters because keyAt uses the ordinal: reordering changes which stored key an int
	  * refers to. The stored names differ from the constant names.
	  */
	 private enum PrefKey
	{
		IS_NOT_FIRST_TIME_TITLE("KEY_IS_FIRST_TIME_TITLE"),
		 IS_END_TIME_SIGNED_IN("KEY_IS_END_TIME_SIGNED_IN");

		 
		private final String keyName;

		private PrefKey(final String keyName)
		{
			this.keyName = keyName;
		}

		public String getKeyName()
		{
			return this.keyName;
		}

	}

	private SharedPreferences prefs = null;
	/**
	 * Created once together with prefs and reused, so puts from any method build up until the next
	 * commit.
	 */
	private SharedPreferences.Editor editor = null;
	private MTFPActivity activity = null;

	public PrefsStore(MTFPActivity act)
	{
		activity = act;
		// 初回のプリファレンス利用
		ensurePrefs();
	}

	public String getString(final int key, final String defaultValue)
	{
		PrefKey prefKey=keyAt(key);
		return this.prefs.getString(prefKey.getKeyName(), defaultValue);
	}

	// デフォルトはGS5_SHARED_PREFS
	public void ensurePrefs()
	{
		//preferenceの作成
		if (prefs == null)
		{
			prefs = activity.getSharedPreferences(this.GAME_PREFS_NAME, Context.MODE_PRIVATE);
			editor = prefs.edit();
		}
	}

	public void putString(final PrefKey key, final String value)
	{
		editor.putString(key.getKeyName(), value);
	}

	/**
	 * Stores the sign-in state as the text "true" or "false" and commits at once.
	 */
	public void saveSignInState()
	{
		//ログイン状態を取得
		boolean isLogin=this.activity.getGameHelper().isSignedIn();
		putString(PrefKey.IS_END_TIME_SIGNED_IN, String.valueOf(isLogin));
		commit();
	}

	public void putIndexed(final int key, final String value)
	{
		PrefKey prefKey=keyAt(key);
		this.putString(prefKey, value);
	}

	public void commit()
	{
		// commit writes synchronously on the calling thread.
		this.editor.commit();
	}
	private PrefKey keyAt(final int key)
	{
		// An int outside 0..1 throws ArrayIndexOutOfBoundsException.
		return PrefKey.values()[key];
	}
}
