/*
 * Checks PrefsStore through a live MTFPActivity. A value written by index stays hidden until
 * commit, and after commit it can also be read through a fresh PrefsStore. Index 1 holds, at
 * destroy, whether the sign-in answer had arrived.
 */
package jp.co.melvinor.android.mtfp;

import static jp.co.melvinor.android.mtfp.TestHost.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest
{
	/**
	 * getString(2, ...) throws while index 1 reads fine, so the store's key table has exactly
	 * these two entries.
	 */
	private static final int IS_NOT_FIRST_TIME_TITLE = 0;
	private static final int IS_END_TIME_SIGNED_IN = 1;

	@Test
	public void whatTheEngineStoresByKeyReadsBackOnceCommitted() throws Exception
	{
		MTFPActivity activity = startWithStorage();
		final PrefsStore prefs = (PrefsStore) field(activity, "prefsStore");

		prefs.putIndexed(IS_NOT_FIRST_TIME_TITLE, "1");
		// Reading before commit gives the default, so putIndexed only stages the value.
		assertEquals("none", prefs.getString(IS_NOT_FIRST_TIME_TITLE, "none"));
		prefs.commit();
		assertEquals("1", prefs.getString(IS_NOT_FIRST_TIME_TITLE, "none"));
		// A second PrefsStore on the same activity sees the value, so commit keeps it beyond the
		// first object.
		assertEquals("1", new PrefsStore(activity).getString(IS_NOT_FIRST_TIME_TITLE, "none"));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> prefs.getString(2, "none"));
	}

	@Test
	public void theSignInStateIsStoredWhenTheActivityEnds()
	{
		// Ended before the sign-in answer came.
		ActivityController<MTFPActivity> early = Robolectric.buildActivity(MTFPActivity.class).create();
		early.destroy();
		assertEquals("false", new PrefsStore(early.get()).getString(IS_END_TIME_SIGNED_IN, "none"));

		// setup() resumes the activity, and idle() then runs the sign-in answer, which the
		// GamesSignInClient given here always reports as authenticated; that is what turns the
		// stored value to true.
		ActivityController<MTFPActivity> signedIn = Robolectric.buildActivity(MTFPActivity.class).setup();
		idle();
		signedIn.pause().stop().destroy();
		assertEquals("true", new PrefsStore(signedIn.get()).getString(IS_END_TIME_SIGNED_IN, "none"));
	}
}
