/*
 * Builds the AlertDialog for one access point and turns what the user entered into a
 * WifiConfiguration. onCreate decides the buttons and whether a password field exists; getConfig
 * reads that field through isPasswordChanged, so an unedited or open network yields a config with
 * no key set. requireKeyStore is a separate static check on any config.
 */
package com.torvolor.otter.wifi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.settings.wifi.AccessPoint;
import com.torvolor.otter.R;

/**
 * The dialog for one network: Connect, and for a saved network also Save and Forget. A secured
 * network gets a password field; its buttons all go to the listener the panel gives.
 */
public class WifiDialog extends AlertDialog {

    private final DialogInterface.OnClickListener mListener;
    private final AccessPoint mAccessPoint;
    private final boolean mEdit;
    private EditText mPassword;

    public WifiDialog(Context context, DialogInterface.OnClickListener listener,
            AccessPoint accessPoint, boolean edit) {
        super(context);
        mListener = listener;
        mAccessPoint = accessPoint;
        mEdit = edit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Context context = getContext();
        setTitle(mAccessPoint.ssid);
        // Without this branch mPassword stays null, isPasswordChanged returns false and getConfig
        // sets no key.
        if (mEdit && mAccessPoint.security != AccessPoint.SECURITY_NONE) {
            View view = getLayoutInflater().inflate(R.layout.wifi_dialog, null);
            mPassword = (EditText) view.findViewById(R.id.password);
            setView(view);
        }
        // All buttons share mListener, which tells them apart by the which argument, such as
        // BUTTON_POSITIVE for Connect.
        setButton(BUTTON_POSITIVE, context.getString(R.string.wifi_connect), mListener);
        // INVALID_NETWORK_ID marks a network that is not saved, which gets only Connect since
        // there is nothing to save or forget.
        if (mAccessPoint.networkId != WifiConfiguration.INVALID_NETWORK_ID) {
            setButton(BUTTON_NEUTRAL, context.getString(R.string.wifi_save), mListener);
            setButton(BUTTON_NEGATIVE, context.getString(R.string.wifi_forget), mListener);
        }
        // View and buttons are set before super.onCreate so they are in place when the dialog
        // builds its content.
        super.onCreate(savedInstanceState);
    }

    public boolean isPasswordChanged() {
        // An empty field counts as unchanged, so getConfig then sets no key for it.
        return mPassword != null && mPassword.length() > 0;
    }

    /**
     * The network's quoted SSID and the key management its security means; the password only
     * when one was typed.
     */
    public WifiConfiguration getConfig() {
        WifiConfiguration config = new WifiConfiguration();
        // The SSID is stored in quotes: home becomes "home".
        config.SSID = AccessPoint.convertToQuotedString(mAccessPoint.ssid);
        String password = isPasswordChanged() ? mPassword.getText().toString() : null;

        switch (mAccessPoint.security) {
        case AccessPoint.SECURITY_NONE:
            config.allowedKeyManagement.set(KeyMgmt.NONE);
            break;
        case AccessPoint.SECURITY_WEP:
            // WEP has no key management of its own and allows both open and shared authentication;
            // a typed key goes into slot 0 quoted.
            config.allowedKeyManagement.set(KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
            if (password != null) {
                config.wepKeys[0] = AccessPoint.convertToQuotedString(password);
            }
            break;
        case AccessPoint.SECURITY_PSK:
            config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
            if (password != null) {
                config.preSharedKey = AccessPoint.convertToQuotedString(password);
            }
            break;
        case AccessPoint.SECURITY_EAP:
            // EAP sets both WPA_EAP and IEEE8021X, and its password goes into the enterprise
            // config without quotes.
            config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
            config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
            if (password != null) {
                config.enterpriseConfig.setPassword(password);
            }
            break;
        }
        return config;
    }

    /**
     * True when the config names a certificate kept in the key store.
     */
    public static boolean requireKeyStore(WifiConfiguration config) {
        // A null config or one without an enterprise part needs no key store; either certificate
        // alias being non-empty is enough.
        return config != null && config.enterpriseConfig != null
                && (!TextUtils.isEmpty(config.enterpriseConfig.getCaCertificateAlias())
                || !TextUtils.isEmpty(config.enterpriseConfig.getClientCertificateAlias()));
    }
}
