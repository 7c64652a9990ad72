/*
 * Declares OptionKind, a package-private enum of settings categories, where each constant stores a
 * string identical to its own name.
 */
package com.torvolor.otter;

public class CommonConsts {
    
    enum OptionKind {
        UNKNOWN ("UNKNOWN"),
        ORIENTATION_LOCK ("ORIENTATION_LOCK"),        
        WIFI_QUICK ("WIFI_QUICK"), 
        WIRELESS ("WIRELESS"),
        AMAZON_SYNC ("AMAZON_SYNC"),
        CALL_SETTINGS ("CALL_SETTINGS"),
        VOLUME ("VOLUME"),
        BRIGHTNESS ("BRIGHTNESS"),
        SOUND ("SOUND"),
        DISPLAY ("DISPLAY"),
        SECURITY("SECURITY"),
        APPLICATIONS ("APPLICATIONS"),
        ACCOUNT_SYNC ("ACCOUNT_SYNC"),
        PRIVACY ("PRIVACY"),
        STORAGE ("STORAGE"),
        LANGUAGE_KEYBOARD ("LANGUAGE_KEYBOARD"),
        VOICE_INPUT ("VOICE_INPUT"),
        ACCESSIBILITY ("ACCESSIBILITY"),
        DATETIME ("DATETIME"),
        ABOUT_PHONE ("ABOUT_PHONE"),
        DOCK ("DOCK"),
        MORE ("MORE");
        
        /**
         * Set from the constructor argument; for every listed constant it equals the value name()
         * returns.
         */
        private String mStr;
        OptionKind(String str) {
            mStr = str;
        }
    }
}
