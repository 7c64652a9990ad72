/*
 * Stand-in for the device's on-screen password keyboard view: a plain KeyboardView that a layout
 * can hold.
 */
package com.android.internal.widget;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class PasswordEntryKeyboardView extends KeyboardView {

    public PasswordEntryKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
