/*
 * Robolectric tests of the popup's Wi-Fi panel, opened through the Wi-Fi launcher action and
 * driven through its views and dialogs. Shadow WifiManager state (scan results, saved networks,
 * connection info) is set before or after open. State changes reach the panel as system
 * broadcasts, and the assertions read the shadow's record of enabled and saved networks, secure
 * settings, started activities and services, and notifications. List rows are found by SSID
 * through the adapter, and dialogs are the latest AlertDialog shown. The last tests cover
 * WifiHelperService, which follows a pending connection after the panel is left.
 */
package com.torvolor.otter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.security.KeyStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.settings.wifi.AccessPoint;
import com.torvolor.otter.wifi.WifiHelperService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WifiTest extends PopupTestBase {

    WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    ContentResolver resolver() {
        return app.getContentResolver();
    }

    /**
     * Arguments alternate SSID and capability string, so ("Cafe", "[ESS]", "Vault",
     * "[WPA2-PSK-CCMP][ESS]") gives two results; an odd count throws
     * ArrayIndexOutOfBoundsException at i + 1. Every result gets level -50, so none differs in
     * strength.
     */
    void scans(String... ssidAndCapabilities) {
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (int i = 0; i < ssidAndCapabilities.length; i += 2) {
            ScanResult result = new ScanResult();
            result.SSID = ssidAndCapabilities[i];
            result.capabilities = ssidAndCapabilities[i + 1];
            result.level = -50;
            results.add(result);
        }
        shadowOf(wifi()).setScanResults(results);
    }

    /**
     * Saves a WPA-PSK network under the quoted SSID with the quoted key "old secret" and returns
     * the id the shadow assigns; tests compare the stored key with it to see whether the panel
     * changed it.
     */
    int save(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = AccessPoint.convertToQuotedString(ssid);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.preSharedKey = "\"old secret\"";
        return wifi().addNetwork(config);
    }

    /**
     * Gives null when no saved network has the id, which is how the forget and timeout tests see a
     * network removed.
     */
    WifiConfiguration saved(int networkId) {
        for (WifiConfiguration config : wifi().getConfiguredNetworks()) {
            if (config.networkId == networkId) return config;
        }
        return null;
    }

    void wifiBroadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    /**
     * Only announces the state; the shadow's enabled flag stays as the toggle set it.
     */
    void wifiState(int state) {
        wifiBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, state));
    }

    /** The Wi-Fi panel with Wi-Fi off behind the parental password "otter". */
    CheckBox openParentalWifiPanel() {
        // Protection is on and the password is in secure settings, and Wi-Fi is off before open,
        // so the panel opens with Wi-Fi off.
        Settings.Secure.putInt(resolver(), "password_protected_wifi", 1);
        Settings.Secure.putString(resolver(), "parental_control_password", "otter");
        wifi().setWifiEnabled(false);
        open(WIFI_LAUNCHER);
        return find(R.id.wifi_enabled);
    }

    /**
     * Points the shadow's connection info at the id, then announces a connected NetworkInfo of
     * type 1 (the Wi-Fi type), subtype 0, marked available.
     */
    void connected(int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifi()).setConnectionInfo(info);
        wifiBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED)));
    }

    ListView list() {
        return find(R.id.access_points_list);
    }

    /**
     * Every position is cast to AccessPoint, including the two fixed entries whose SSIDs are "Add
     * network" and "Advanced".
     */
    List<String> ssids() {
        List<String> ssids = new ArrayList<String>();
        for (int i = 0; i < list().getCount(); i++) {
            ssids.add(((AccessPoint) list().getItemAtPosition(i)).ssid);
        }
        return ssids;
    }

    View row(String ssid) {
        // The SSID must be in the list, since indexOf gives -1 otherwise; the adapter builds a new
        // row rather than returning the one on screen.
        return list().getAdapter().getView(ssids().indexOf(ssid), null, list());
    }

    String status(String ssid) {
        return ((TextView) row(ssid).findViewById(R.id.ap_status)).getText().toString();
    }

    void choose(String ssid) {
        int position = ssids().indexOf(ssid);
        list().performItemClick(row(ssid), position, position);
        idle();
    }

    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void press(int button) {
        // getButton gives null for a button the dialog lacks, so pressing one it has not got
        // throws NullPointerException.
        dialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void toggleTurnsWifiOffAndOnAndListFollowsState() throws Exception {
        open(WIFI_LAUNCHER);
        CheckBox toggle = find(R.id.wifi_enabled);
        assertTrue(toggle.isChecked());
        assertTrue(shown(R.id.access_point_container));

        toggle.performClick();
        assertFalse(wifi().isWifiEnabled());
        assertEquals(0, Settings.Secure.getInt(resolver(), "wifi_status"));
        // The access point list hides only after this broadcast; the click alone changed the
        // shadow and wifi_status, not the list.
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        assertFalse(shown(R.id.access_point_container));
        assertTrue(toggle.isEnabled());

        toggle.performClick();
        assertTrue(wifi().isWifiEnabled());
        assertEquals(1, Settings.Secure.getInt(resolver(), "wifi_status"));
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertTrue(shown(R.id.access_point_container));
    }

    @Test
    public void parentalPromptGuardsWifiOn() throws Exception {
        CheckBox toggle = openParentalWifiPanel();
        EditText password = find(R.id.parental_password);

        // With protection on, asking to turn Wi-Fi on opens the password prompt instead.
        toggle.performClick();
        assertTrue(shown(R.id.authentication));
        password.setText("beaver");
        // A wrong password keeps the prompt open, shows the try-again text and leaves Wi-Fi off.
        find(R.id.btn_finish).performClick();
        assertEquals(app.getString(R.string.parental_wifi_try_again),
                ((TextView) find(R.id.description)).getText().toString());
        assertFalse(wifi().isWifiEnabled());

        find(R.id.btn_cancel).performClick();
        assertFalse(shown(R.id.authentication));
        assertFalse(toggle.isChecked());
        assertTrue(toggle.isEnabled());

        toggle.performClick();
        password.setText("otter");
        // The right password closes the prompt, turns Wi-Fi on and records 1 under wifi_status.
        find(R.id.btn_finish).performClick();
        assertFalse(shown(R.id.authentication));
        assertTrue(wifi().isWifiEnabled());
        assertEquals(1, Settings.Secure.getInt(resolver(), "wifi_status"));
    }

    @Test
    public void enterKeyChecksPasswordAsFinishDoes() {
        openParentalWifiPanel().performClick();

        EditText password = find(R.id.parental_password);
        password.setText("otter");
        // Only the key-up of Enter is dispatched, and that alone submits the password.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(wifi().isWifiEnabled());
        assertFalse(shown(R.id.authentication));
    }

    @Test
    public void promptMadeForAWindowChecksPassword() {
        Settings.Secure.putString(resolver(), "parental_control_password", "otter");
        open(WIFI_LAUNCHER);
        final boolean[] passed = {false};
        // Built directly for the activity's window, and without password_protected_wifi set, the
        // prompt still checks the stored password and calls onSuccess on a match.
        ParentalAuthenticationQS prompt = new ParentalAuthenticationQS(screen, screen.getWindow());
        prompt.setAuth(new ParentalAuthenticationQS.Authenticable() {
            public void onSuccess() { passed[0] = true; }
            public void onCancel() { }
        });
        ((EditText) prompt.findViewById(R.id.parental_password)).setText("otter");
        prompt.findViewById(R.id.btn_finish).performClick();
        assertTrue(passed[0]);
    }

    @Test
    public void scansAndSavedNetworksFillSortedList() {
        int home = save("Home");
        save("Away");
        // The last scan result has an empty SSID and gets no row.
        scans("Cafe", "[ESS]", "Home", "[WPA2-PSK-CCMP][ESS]", "Attic", "[WEP][ESS]", "", "[ESS]");
        open(WIFI_LAUNCHER);
        connected(home);

        // Order: the connected network, the two other networks in range, the saved one not in
        // range, then the two fixed entries.
        assertEquals(Arrays.asList("Home", "Attic", "Cafe", "Away", "Add network", "Advanced"), ssids());
        assertEquals("Connected", status("Home"));
        assertEquals("", status("Cafe"));
        List<Integer> securedState = new ArrayList<Integer>();
        // The state_encrypted drawable state marks the WEP network Attic as encrypted, while Cafe,
        // with only [ESS], lacks it.
        for (int state : row("Attic").findViewById(R.id.ap_signal).getDrawableState()) securedState.add(state);
        assertTrue(securedState.contains(R.attr.state_encrypted));
        securedState.clear();
        for (int state : row("Cafe").findViewById(R.id.ap_signal).getDrawableState()) securedState.add(state);
        assertFalse(securedState.contains(R.attr.state_encrypted));
    }

    @Test
    public void connectingToOpenNetworkAddsItAndConnects() {
        scans("Cafe", "[ESS]");
        open(WIFI_LAUNCHER);
        choose("Cafe");
        // For an open network, the positive button adds a configuration with the quoted SSID and
        // key management NONE, then enables it.
        press(DialogInterface.BUTTON_POSITIVE);

        WifiConfiguration added = wifi().getConfiguredNetworks().get(0);
        assertEquals("\"Cafe\"", added.SSID);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // getLastEnabledNetwork gives a pair: the network id, and whether the other networks were
        // disabled.
        assertEquals(added.networkId, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
        // The attempting status appears only after the saved networks are announced as changed.
        wifiBroadcast(new Intent(WifiManager.CONFIGURED_NETWORKS_CHANGED_ACTION));
        assertEquals(app.getString(R.string.wifi_status_attempting), status("Cafe"));

        connected(added.networkId);
        assertEquals("Connected", status("Cafe"));
        // One second past the 30000 ms after which the timeout test sees an unconnected network
        // forgotten; this one has connected, so it stays saved.
        advance(31000);
        assertNotNull(saved(added.networkId));
    }

    @Test
    public void connectingToNewSecuredNetworkSendsPassword() {
        scans("Vault", "[WPA2-PSK-CCMP][ESS]");
        open(WIFI_LAUNCHER);
        choose("Vault");
        ((EditText) dialog().findViewById(R.id.password)).setText("secret");
        // The typed key is stored wrapped in double quotes, with WPA_PSK key management.
        press(DialogInterface.BUTTON_POSITIVE);

        WifiConfiguration added = wifi().getConfiguredNetworks().get(0);
        assertEquals("\"Vault\"", added.SSID);
        assertEquals("\"secret\"", added.preSharedKey);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals(added.networkId, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
    }

    @Test
    public void connectingToSavedNetworkUsesItsId() {
        int home = save("Home");
        open(WIFI_LAUNCHER);
        choose("Home");
        // A saved network is enabled by its own id, with the others disabled; with no password
        // typed, its stored key stays unchanged.
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(home, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
        assertTrue(shadowOf(wifi()).getLastEnabledNetwork().second);
        assertEquals("\"old secret\"", saved(home).preSharedKey);
    }

    @Test
    public void saveUpdatesChangedPasswordOfSavedNetwork() {
        int home = save("Home");
        open(WIFI_LAUNCHER);
        choose("Home");
        ((EditText) dialog().findViewById(R.id.password)).setText("new secret");
        // The neutral button writes the edited key to the existing network and has the
        // configuration saved.
        press(DialogInterface.BUTTON_NEUTRAL);

        assertEquals("\"new secret\"", saved(home).preSharedKey);
        assertTrue(shadowOf(wifi()).wasConfigurationSaved());
    }

    @Test
    public void forgetRemovesSavedNetwork() {
        int home = save("Home");
        open(WIFI_LAUNCHER);
        choose("Home");
        press(DialogInterface.BUTTON_NEGATIVE);

        assertNull(saved(home));
        assertFalse(ssids().contains("Home"));
    }

    @Test
    public void wrongPasswordShowsMismatchDialog() {
        save("Home");
        open(WIFI_LAUNCHER);
        choose("Home");
        press(DialogInterface.BUTTON_POSITIVE);

        // An authentication error after the attempt becomes a password mismatch message naming the
        // SSID in quotes.
        wifiBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        assertEquals(app.getString(R.string.password_mismatch_message, "\"Home\""),
                shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void timeoutShowsGenericErrorAndForgetsNetwork() {
        int home = save("Home");
        open(WIFI_LAUNCHER);
        choose("Home");
        press(DialogInterface.BUTTON_POSITIVE);

        // Exactly 30000 ms with no connection news shows the generic error and removes the saved
        // network.
        advance(30000);
        assertEquals(app.getString(R.string.generic_error_message, "\"Home\""),
                shadowOf(dialog()).getMessage().toString());
        assertNull(saved(home));
    }

    /** Add network: the popup slides away for the system settings, which hand back config. */
    ShadowActivity.IntentForResult addNetwork(WifiConfiguration config) {
        // The 500 ms of looper time lets any delayed start of the settings screen run before the
        // request is read. The result is then handed back as RESULT_OK with the configuration
        // under the extra "config".
        choose("Add network");
        advance(500);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("config", config));
        return request;
    }

    @Test
    public void addNetworkGoesThroughSystemSettingsAndConnectsResult() {
        open(WIFI_LAUNCHER);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"Garden\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        ShadowActivity.IntentForResult request = addNetwork(config);

        assertEquals(Settings.ACTION_WIFI_SETTINGS, request.intent.getAction());
        // Settings are requested with code 2, and the returned network is enabled with the others
        // disabled.
        assertEquals(2, request.requestCode);
        int garden = wifi().getConfiguredNetworks().get(0).networkId;
        assertEquals(garden, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
        assertTrue(shadowOf(wifi()).getLastEnabledNetwork().second);
    }

    @Test
    public void networkNeedingLockedKeyStoreWaitsForUnlock() {
        save("Home");
        open(WIFI_LAUNCHER);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"Office\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        // An enterprise network with a CA certificate alias needs the key store, which starts
        // locked.
        config.enterpriseConfig.setCaCertificateAlias("office-ca");
        addNetwork(config);

        // saved(1) relies on Office taking id 1 after Home.
        int office = saved(1).networkId;
        // While the key store is locked, the network is saved and enabled without disabling
        // others, and the credential unlock screen is started.
        assertFalse(shadowOf(wifi()).getLastEnabledNetwork().second);
        assertTrue(shadowOf(wifi()).wasConfigurationSaved());
        assertEquals("com.android.credentials.UNLOCK", shadowOf(screen).getNextStartedActivity().getAction());

        // After the unlock, two taps on the Wi-Fi option lead the panel to enable the waiting
        // network, with the others disabled.
        KeyStore.getInstance().unlock();
        tap(WIFI);
        tap(WIFI);
        assertEquals(office, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
        assertTrue(shadowOf(wifi()).getLastEnabledNetwork().second);

        // A new popup has no network waiting, so it connects none.
        open(WIFI_LAUNCHER);
        assertEquals(office, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
    }

    @Test
    public void advancedOpensIpSettings() {
        open(WIFI_LAUNCHER);
        choose("Advanced");
        assertEquals(Settings.ACTION_WIFI_IP_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void pendingConnectionIsHandedToServiceAndTakenBack() {
        save("Home");
        open(WIFI_LAUNCHER);
        choose("Home");
        press(DialogInterface.BUTTON_POSITIVE);
        // Leaving the Wi-Fi panel with a connection pending starts WifiHelperService, with the
        // unquoted SSID under requestedSsid.
        tap(VOLUME);

        List<Intent> services = shadowOf(app).getAllStartedServices();
        Intent started = services.get(services.size() - 1);
        assertEquals(WifiHelperService.class.getName(), started.getComponent().getClassName());
        assertEquals("Home", started.getStringExtra("requestedSsid"));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Id 1 is the id the service's failure notice uses in the next test, so this shows the
        // return to the panel cancelling it.
        notifications.notify(1, new Notification());
        tap(WIFI);
        assertEquals(WifiHelperService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void serviceStopsOnConnectAndNotifiesOnFailure() {
        Intent start = new Intent(app, WifiHelperService.class).putExtra("requestedSsid", "Home");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // create, then startCommand with flags 0 and start id 1, hands the service the start
        // intent; each of the three runs builds a fresh service.
        WifiHelperService service = Robolectric.buildService(WifiHelperService.class, start).create().startCommand(0, 1).get();
        wifiBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
                ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED)));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification(1));

        service = Robolectric.buildService(WifiHelperService.class, start).create().startCommand(0, 1).get();
        // An authentication error stops the service and posts notification 1; its text names the
        // SSID without quotes, and tapping it reopens MainScreen with the Wi-Fi launcher action.
        wifiBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        assertTrue(shadowOf(service).isStoppedBySelf());
        Notification failed = shadowOf(notifications).getNotification(1);
        assertEquals(app.getString(R.string.wifi_notify_failed, "Home"),
                failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tapped = shadowOf(failed.contentIntent).getSavedIntent();
        assertEquals(WIFI_LAUNCHER, tapped.getAction());
        assertEquals(MainScreen.class.getName(), tapped.getComponent().getClassName());

        // Clearing notifications first means the one checked below comes only from the timeout.
        notifications.cancelAll();
        service = Robolectric.buildService(WifiHelperService.class, start).create().startCommand(0, 1).get();
        // 30000 ms with neither a connection nor an error also stops the service and posts the
        // notification.
        advance(30000);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNotNull(shadowOf(notifications).getNotification(1));
    }
}
