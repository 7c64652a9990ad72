/*
 * Stand-in for the device's parental controls: a password passes only when it equals the parental
 * password the device keeps, read here from the Settings.Secure string PASSWORD_SETTING. With none
 * set, no password passes.
 */
package com.android.internal.app;

import android.content.Context;
import android.provider.Settings;

public class ParentalControlUtils {
    public static final String PASSWORD_SETTING = "parental_control_password";

    private final Context mContext;

    public ParentalControlUtils(Context context) {
        mContext = context;
    }

    public boolean checkPassword(String password) {
        String kept = Settings.Secure.getString(mContext.getContentResolver(), PASSWORD_SETTING);
        return kept != null && kept.equals(password);
    }
}
