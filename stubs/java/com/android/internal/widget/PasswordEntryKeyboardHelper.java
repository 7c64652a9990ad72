/*
 * Stand-in for the device's password keyboard helper: it keeps the mode it is set to and lays out
 * no keys.
 */
package com.android.internal.widget;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.view.View;

public class PasswordEntryKeyboardHelper {
    public static final int KEYBOARD_MODE_ALPHA = 0;

    private int mKeyboardMode;

    public PasswordEntryKeyboardHelper(Context context, KeyboardView keyboardView, View targetView) {
    }

    public void setKeyboardMode(int mode) {
        mKeyboardMode = mode;
    }
}
