/*
 * Builds a text-entry console from a layout resource chosen by name. It finds the edit field, the
 * OK and Cancel buttons and the content layout through id fields named after that layout plus
 * fixed suffixes. Pressing OK or Cancel, or the keyboard's Done action, starts a
 * ConsoleEventThread, which hides the soft keyboard, waits briefly and passes a ConsoleViewOK or
 * ConsoleViewCancel event to MTFPJNI.notifyEvent. Each setter posts its change to the Activity's
 * UI thread, so it may be called from any thread, but the change lands later, not when the call
 * returns. The context given must be an Activity, since it is cast for the inflater and for
 * runOnUiThread.
 */
package jp.co.melvinor.android.mtfp;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MTFPConsoleView extends LinearLayout 
{
    private EditText editText;
    private Button cancelButton;
    private Button okButton;
    /**
     * Maximum text length checked when OK or Done is pressed; the constructor sets -1, and any
     * value of 0 or less turns the check off.
     */
    private int textLimit;
    /**
     * Set true when OK or Done finds more characters than textLimit; only the constructor assigns
     * false, so once set it stays true for this view.
     */
    private boolean overLen;
    private Context context;
    private InputMethodManager inputMethodManager;
    private View rootView;
    private LinearLayout contentLayout;
    private String resourceName;

	/**
	 * Leaves context, rootView and the widget fields null, so the setters, which all use context,
	 * need the two-argument constructor.
	 */
	public MTFPConsoleView(Context context)
	{
		super(context);

	}

    /**
     * Runs apart from the click handler so that the 100 ms wait does not hold the UI thread;
     * eventType 0 sends Cancel, 1 sends OK, and any other value sends nothing.
     */
    private class ConsoleEventThread extends Thread
    {
        private int eventType = 0;

        public ConsoleEventThread(int eventType)
        {
            this.eventType = eventType;
        }

        public void run()
        {
            inputMethodManager = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
            // Closes the soft keyboard attached to the root view's window before the event goes
            // out.
            inputMethodManager.hideSoftInputFromWindow(rootView.getApplicationWindowToken(), 0);

            try{
    			// Gives the keyboard time to close first; an interrupt only prints the stack
    			// trace, and the event is still sent.
    			Thread.sleep( 100 );
			}
			catch ( InterruptedException e )
			{
				e.printStackTrace();
			}

            MTFPEvent event;
            switch(this.eventType){
            case 0:
                // Each event has one slot, set to null, so getParameterType(0) on it gives
                // NO_TYPE; the typed text is not in the event and is read through getEditText.
                event = new MTFPEvent("ConsoleViewCancel",1);
                event.setParameter(0, null);
                break;
            case 1:
                event = new MTFPEvent("ConsoleViewOK",1);
                event.setParameter(0, null);
                break;
            default:
                return;
            }
            MTFPJNI.notifyEvent(event);
        }
    }

	public MTFPConsoleView(Context context, String layoutName)
	{
		super(context);
		this.context = context;
        this.resourceName = layoutName;
        // Throws ClassCastException if the context is not an Activity.
        Activity activity = (Activity)this.context;
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        try{
    		// Looper.prepare throws on a thread that already has a Looper, as the UI thread does;
    		// that exception is ignored, so the constructor runs on either kind of thread.
    		Looper.prepare();
        }catch(Exception e){
        }
        // getLayoutIdByName returns 0 when no layout field has this name, and inflating id 0 fails
        // with a resource exception.
        this.rootView = layoutInflater.inflate(getLayoutIdByName(layoutName),null);
        addView(rootView);
        // Each id comes from the layout name plus a suffix, e.g. a layout "console" needs an id
        // field named console_editText; a missing field gives id 0, and the null checks below then
        // skip the listeners for a view not found.
        this.editText = (EditText)this.rootView.findViewById(findResourceIdByKeyWord(layoutName+"_editText"));
        this.okButton = (Button)this.rootView.findViewById(findResourceIdByKeyWord(layoutName+"_buttonOK"));
        this.cancelButton = (Button)this.rootView.findViewById(findResourceIdByKeyWord(layoutName+"_buttonCancel"));
        this.contentLayout = (LinearLayout)this.rootView.findViewById(findResourceIdByKeyWord(layoutName+"_LinearLayout"));
        this.textLimit = -1;
        this.overLen = false;
        if(this.cancelButton != null){
            this.cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v){
                    new ConsoleEventThread(0).start();
                }
            });
        }
        if(this.okButton != null){
            this.okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v){
                    int len = editText.getText().length();
                    // Example: with textLimit 10 and 12 characters typed, overLen becomes true;
                    // the OK event is sent either way, and the flag is read through isOverLen.
                    if(textLimit > 0 && len > textLimit){
                        overLen = true;
                    }
                    new ConsoleEventThread(1).start();
                }
            });
        }
        if(this.editText != null){
            this.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(context.INPUT_METHOD_SERVICE);
                        // Toggles the keyboard, so it opens if it is hidden when the field gains
                        // focus; losing focus does nothing.
                        inputMethodManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            });
            this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                    // Done acts as the OK button, length check included; returning true consumes
                    // the action, and other actions go on to default handling.
                    if(actionId == EditorInfo.IME_ACTION_DONE){
                        int len = editText.getText().length();
                        if(textLimit > 0 && len > textLimit){
                            overLen = true;
                        }
                        new ConsoleEventThread(1).start();
                        return true;
                    }
                    return false;
                }
            });
        }
        ((Activity)this.context).runOnUiThread(new Runnable() {
			public void run()
			{
                LinearLayout.LayoutParams layoutParams;
                // Gives the root view the content layout's layout params, so it takes the size set
                // in the layout file; this throws NullPointerException if the layout has no id
                // named layoutName_LinearLayout.
                layoutParams = (LinearLayout.LayoutParams)((LinearLayout)rootView.findViewById(findResourceIdByKeyWord(resourceName+"_LinearLayout"))).getLayoutParams();
                rootView.setLayoutParams(layoutParams);
			}
        });
	}

    /**
     * Reads the static int field named KeyWord from R.id by reflection; any failure prints its
     * stack trace and gives 0, e.g. an unknown name raises NoSuchFieldException and returns 0.
     */
    public int findResourceIdByKeyWord(String KeyWord){
        try {
            R.id r = new R.id();
            int id = ((Integer)R.id.class.getField(KeyWord).get(r)).intValue();
            return id;
            }
        catch(SecurityException e) {
            e.printStackTrace();
            }
        catch (NoSuchFieldException e) {
            e.printStackTrace();
            }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            }
        catch (IllegalAccessException e) {
            e.printStackTrace();
            }
        return 0;
    }

    public String getEditText()
    {
        // Gives an empty string when the layout had no edit field.
        if(this.editText!= null){
            return this.editText.getText().toString();
        }
        return "";
    }

    /**
     * Same reflective lookup as findResourceIdByKeyWord, but on R.layout, with 0 for a name that
     * matches no field.
     */
    public int getLayoutIdByName(String name){
        try {
            R.layout r = new R.layout();
            int id = ((Integer)R.layout.class.getField(name).get(r)).intValue();
            return id;
            }
        catch(SecurityException e) {
            e.printStackTrace();
            }
        catch (NoSuchFieldException e) {
            e.printStackTrace();
            }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            }
        catch (IllegalAccessException e) {
            e.printStackTrace();
            }
        return 0;
    }

    public boolean isOverLen(){
        return overLen;
    }

    /**
     * Focusing the field fires the focus listener set in the constructor, which toggles the
     * keyboard open.
     */
    public void setAutoOpenKeyboard()
    {
        ((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
                editText.requestFocus();
                editText.requestFocusFromTouch();
			}
        });
        
    }

    /**
     * Overrides LinearLayout's method but colours the inflated root view, not this view.
     */
    @Override
    public void setBackgroundColor(final int color)
    {
        ((Activity)this.context).runOnUiThread(new Runnable() {
			public void run()
			{
                rootView.setBackgroundColor(color);
			}
        });

    }

    public void setConsoleHeight(final int height)
    {
        ((Activity)this.context).runOnUiThread(new Runnable() {
			public void run()
			{
                LinearLayout.LayoutParams layoutParams;
                layoutParams = (LinearLayout.LayoutParams)editText.getLayoutParams();
                // The height is in pixels and sizes the edit field only; the cast needs the
                // field's parent to be a LinearLayout.
                layoutParams.height = height;
                editText.setLayoutParams(layoutParams);
			}
        });
    }

    public void setFullScreen()
    {
        ((Activity)this.context).runOnUiThread(new Runnable() {
			public void run()
			{
                LinearLayout.LayoutParams layoutParams;
                layoutParams = (LinearLayout.LayoutParams)contentLayout.getLayoutParams();
                layoutParams.height = LinearLayout.LayoutParams.FILL_PARENT;
                layoutParams.width = LinearLayout.LayoutParams.FILL_PARENT;
                contentLayout.setLayoutParams(layoutParams);
                // The same params object is given to both the content layout and the root view, so
                // a later change to it affects both.
                rootView.setLayoutParams(layoutParams);
			}
        });
    }

    public void setKeyboardType(final int type)
    {
        ((Activity)this.context).runOnUiThread(new Runnable() {
			public void run()
			{
                int keyboardType = 0;
                // 0 keeps the current input type, 1 visible-password multi-line text, 2 numbers, 3
                // phone, 4 decimal numbers, 5 hidden password; any other value passes 0 to
                // setInputType.
                switch(type){
                case 0:
                    keyboardType = editText.getInputType();
                    break;
                case 1:
                    keyboardType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                    break;
                case 2:
                    keyboardType = InputType.TYPE_CLASS_NUMBER;
                    break;
                case 3:
                    keyboardType = InputType.TYPE_CLASS_PHONE;
                    break;
                case 4:
                    keyboardType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                    break;
                case 5:
                    keyboardType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    break;
                default:
                    break;
                }
                editText.setInputType(keyboardType);
			}
        });
    }

    public void setReturnKeyType(final int type)
    {
        ((Activity)this.context).runOnUiThread(new Runnable() {
			public void run()
			{
                int returnKeyType = 0;
                // 0 shows a Next key and 1 a Done key; only Done is handled by the editor
                // listener, so Next does not send OK, and other values set the IME options to 0.
                switch(type){
                case 0:
                    returnKeyType = EditorInfo.IME_ACTION_NEXT;
                    break;
                case 1:
                    returnKeyType = EditorInfo.IME_ACTION_DONE;
                    break;
                default:
                    break;
                }
                editText.setImeOptions(returnKeyType);
			}
        });
    }

    public void setString(final String text)
    {
        ((Activity)this.context).runOnUiThread(new Runnable() {
			public void run()
			{
                editText.setText(text);
			}
        });
    }

    public void setTextLimit(final int len)
    {
        ((Activity)this.context).runOnUiThread(new Runnable() {
			public void run()
			{
                // Written on the UI thread, the same thread whose click and editor handlers read
                // it; 0 or a negative value turns the check off.
                textLimit = len;
			}
        });
    }

    public void setTextSize(final int size)
    {
        ((Activity)this.context).runOnUiThread(new Runnable() {
			public void run()
			{
                // setTextSize(float) takes scaled pixels.
                editText.setTextSize(size);
			}
        });
    }

}
