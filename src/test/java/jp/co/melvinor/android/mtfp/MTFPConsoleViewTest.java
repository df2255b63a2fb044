/*
 * Robolectric tests that MTFPConsoleView turns its buttons and the keyboard's done action into
 * engine events, tracks whether the text passes its limit, and applies each setter to its inflated
 * views. Each test starts from a running activity with the console added as extra content.
 */
package jp.co.melvinor.android.mtfp;

import static jp.co.melvinor.android.mtfp.TestHost.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MTFPConsoleViewTest
{
	private MTFPActivity activity;
	private MTFPConsoleView console;
	private EditText editText;

	@Before
	public void setUp()
	{
		activity = startWithStorage();
		// The engine creates the console on the activity and adds it.
		console = new MTFPConsoleView(activity, "console");
		activity.addContentView(console, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		idle();
		editText = console.findViewById(R.id.console_editText);
		// Cleared after setup so the tests see only the events their own actions cause.
		MTFPJNI.calls.clear();
	}

	@Test
	public void okDoneAndCancelReachTheEngine() throws Exception
	{
		editText.setText("hello");
		// A limit of 5 against the 5-character "hello" is not over length.
		console.setTextLimit(5);
		console.findViewById(R.id.console_buttonOK).performClick();
		// OK sends the ConsoleViewOK event with no parameter in slot 0.
		assertEquals(MTFPEvent.NO_TYPE, awaitEvent("ConsoleViewOK").getParameterType(0));
		assertEquals("hello", console.getEditText());
		assertFalse(console.isOverLen());

		console.findViewById(R.id.console_buttonCancel).performClick();
		awaitEvent("ConsoleViewCancel");

		console.setString("hello!");
		editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		awaitEvent("ConsoleViewOK");
		assertEquals("hello!", console.getEditText());
		// Six characters against the limit of 5 count as over length.
		assertTrue(console.isOverLen());
	}

	@Test
	public void theSettersTakeEffectOnTheViews()
	{
		View root = console.getChildAt(0);
		LinearLayout content = console.findViewById(R.id.console_LinearLayout);

		console.setKeyboardType(2);
		assertEquals(InputType.TYPE_CLASS_NUMBER, editText.getInputType());
		console.setKeyboardType(0);
		// Type 0 leaves the input type at the number class set just before.
		assertEquals(InputType.TYPE_CLASS_NUMBER, editText.getInputType());
		console.setKeyboardType(5);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, editText.getInputType());
		console.setReturnKeyType(1);
		assertEquals(EditorInfo.IME_ACTION_DONE, editText.getImeOptions());
		console.setReturnKeyType(0);
		assertEquals(EditorInfo.IME_ACTION_NEXT, editText.getImeOptions());

		console.setTextSize(20);
		// Text size is given in sp, so the pixel size is 20 times the scaled density.
		assertEquals(20 * activity.getResources().getDisplayMetrics().scaledDensity, editText.getTextSize(), 0.01f);
		console.setConsoleHeight(123);
		assertEquals(123, editText.getLayoutParams().height);
		console.setBackgroundColor(Color.BLUE);
		// The background goes on the console's root child, not on the console itself.
		assertEquals(Color.BLUE, ((ColorDrawable) root.getBackground()).getColor());
		console.setFullScreen();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, content.getLayoutParams().height);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.getLayoutParams().width);
		console.setAutoOpenKeyboard();
		assertTrue(editText.isFocused());
	}
}
