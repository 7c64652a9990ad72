/*
 * Shows a password field with finish and cancel buttons, checks the typed text against the
 * parental controls password and reports the result to an Authenticable listener. The finish
 * button and an Enter key release both lead to validateAction, and the cancel button resets the
 * view and calls onCancel. The field is emptied after every attempt, pass or fail. When the view
 * is hosted in a window, the Window constructor or setCustomKeyboard routes typing through the
 * built-in password keyboard instead of the system input method.
 */
package com.torvolor.otter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.app.ParentalControlUtils;
import com.android.internal.widget.PasswordEntryKeyboardHelper;
import com.android.internal.widget.PasswordEntryKeyboardView;

/** 
 * Authentication screen that checks the parental controls
 * password.
 * 
 */
public class ParentalAuthenticationQS extends LinearLayout
    implements View.OnClickListener, View.OnKeyListener {

    EditText mEditText;
    Button mCancel,mFinish;

    ParentalControlUtils utility;
    TextView mTitle;
    private PasswordEntryKeyboardView mKeyboardView;
    private PasswordEntryKeyboardHelper mKeyboardHelper;
    /**
     * Null until setAuth is called; every callback site checks it, so without a listener the view
     * still validates but reports nothing.
     */
    Authenticable auth = null;

    public void setAuth(Authenticable auth) {
        this.auth = auth;
    }

    /**
     * onSuccess follows a correct password and onCancel follows the cancel button; a wrong
     * password calls neither.
     */
    public static interface Authenticable {
        void onSuccess();
        void onCancel();

    }
    /**
     * Inflates the layout into this view and looks up every child the other methods use, so it
     * must run before them. The AttributeSet constructor, which XML inflation uses, and the Window
     * constructor call it.
     */
    private void setupUI(){
    	LayoutInflater.from(getContext()).inflate(R.layout.parental_authenticationqs, this);
	 	mEditText = (EditText) findViewById(R.id.parental_password);
        // Focus goes to the field so its keys, including Enter, reach onKey.
        mEditText.requestFocus();
        mEditText.setOnKeyListener(this);

    	mTitle = (TextView) findViewById(R.id.description);	
    	mFinish=(Button) findViewById(R.id.btn_finish);
    	mCancel=(Button) findViewById(R.id.btn_cancel);
    	mFinish.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        utility = new ParentalControlUtils(getContext());
        mEditText.invalidate();
    }
    /**
     * Inflates nothing by itself; the Window constructor delegates here and then calls setupUI.
     */
    public ParentalAuthenticationQS(Context context) {
        super(context);
    }

    public ParentalAuthenticationQS(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI();
    }
    public ParentalAuthenticationQS(Context context,Window window) {
    	this(context);
    	setupUI();
    	// FLAG_ALT_FOCUSABLE_IM keeps this focusable window from interacting with the system input
    	// method, leaving the password keyboard view to supply keys.
    	window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    	mKeyboardView = (PasswordEntryKeyboardView) findViewById(R.id.keyboard);
        mKeyboardHelper = new PasswordEntryKeyboardHelper(context, mKeyboardView,
            window.getDecorView().findViewById(android.R.id.content));
            mKeyboardHelper.setKeyboardMode(PasswordEntryKeyboardHelper.KEYBOARD_MODE_ALPHA);

		
	}
    /**
     * Same keyboard setup as the Window constructor, for an XML-inflated view; setupUI must
     * already have run so the keyboard view can be found.
     */
    public void setCustomKeyboard(Window window) {

        window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            mKeyboardView = (PasswordEntryKeyboardView) findViewById(R.id.keyboard);
            mKeyboardHelper = new PasswordEntryKeyboardHelper(getContext(), mKeyboardView,
                window.getDecorView().findViewById(android.R.id.content));
            mKeyboardHelper.setKeyboardMode(PasswordEntryKeyboardHelper.KEYBOARD_MODE_ALPHA);

    }
    /**
     * On a match, onSuccess runs before the field is cleared and the normal title is restored; on
     * a mismatch the retry title is shown.
     */
    public void validateAction(){
    	    // Enter the code
            String code = mEditText.getText().toString();
            if (utility.checkPassword(code)) {
            	if(this.auth!=null)
            		auth.onSuccess();
                mEditText.setText("");
                mTitle.setText(getResources().getString(R.string.parental_wifi_title));
            } else {
                mTitle.setText(getResources().getString(R.string.parental_wifi_try_again));
                mEditText.setText("");
            }
    }
    public void onClick(View v) {
        // Any click that is not the finish button is treated as cancel, since only the two buttons
        // register this listener.
        if (mFinish == v){
            // Enter the code
           validateAction();
        } else {
            mEditText.setText("");
            mTitle.setText(getResources().getString(R.string.parental_wifi_title));
            if(this.auth!=null)
            	auth.onCancel();
        }
    }
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acting only on release keeps one Enter press from validating twice.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (KeyEvent.KEYCODE_ENTER == keyCode) {
                 validateAction();
            }
        }
        // Returning false lets the field still handle every key, so typing works normally.
        return false;
    }
}
