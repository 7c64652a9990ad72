/*
 * Runs a Wi-Fi settings panel inside an activity: a toggle that turns the radio on or off, a list
 * of access points backed by an ArrayAdapter, and edit and connect dialogs for the chosen network.
 * The constructor binds views, then initObjects builds the helper's pseudo rows, the adapter and
 * the dialog listener, then initViews wires the click and scroll listeners. show and hide bracket
 * each visible period by starting and clearing the helper's state handlers. Turning Wi-Fi on goes
 * through a parental PIN panel when a secure setting marks Wi-Fi as password protected. mSelected,
 * mDialog and mKeyStoreNetworkId carry state between list clicks, dialog buttons and later show
 * calls.
 */
package com.torvolor.otter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.security.KeyStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.settings.wifi.AccessPoint;
import com.android.settings.wifi.WifiHelper;
import com.torvolor.otter.wifi.WifiDialog;
import com.torvolor.otter.wifi.WifiHelperService;

import java.util.ArrayList;

public class WirelessPrefHelper implements WifiHelper.wifiViewInterface {

    private static final String TAG = WirelessPrefHelper.class.getSimpleName();    
    
    /**
     * Last scroll state reported by the list's scroll listener; setListToPos reads it to choose
     * between jumping, smooth scrolling or leaving the list alone.
     */
    private int                         mListViewScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    
    /**
     * Most recent network dialog; showDialog dismisses it before opening another, and the button
     * listener reads its config and password flag.
     */
    private WifiDialog                  mDialog;
    /**
     * Access point behind the most recently clicked row, taken from the row's data tag; the dialog
     * button listener acts on it, and networkIdChanged clears it.
     */
    private AccessPoint                 mSelected;
    /**
     * Set by requireKeyStore and consumed by show(). INVALID_NETWORK_ID means no network is waiting.
     */
    private int                         mKeyStoreNetworkId = WifiConfiguration.INVALID_NETWORK_ID;
    private boolean                     mPasswordValidated;

    private LayoutInflater              mInflater;
    private Activity                    mRefContext;
    private ListView                    mListView;
    private View                        mAccessPointsListContainer;
    private WifiOnOffToggle             mWifiEnabled;
    /**
     * A single listener shared by every WifiDialog that showDialog creates; it is built in
     * initObjects.
     */
    private DialogInterface.OnClickListener mDialogOnClick;
    private Resources                   mResources;
    private View                        mConnectNetworkLbl;
    private View                        mDivider;
    private TextView                    mLabel;
    private ProgressBar                 mSpinner;
    private TextView                    mScanningTxt;
    
    private View                          wifiOnOff;
    private GridView                    mGrid;
    /**
     * Parental PIN panel; initParental looks it up again from root each time, and hide and redraw
     * hide it.
     */
    private ParentalAuthenticationQS     pa;
    private View                     wifiqs;

    private View root;

    private WifiManager mWifiManager;
    private PunitiveWifiHelper mWifiHelper;

    /**
     * State sets for the signal icon's setImageState: STATE_SECURED adds the custom encrypted
     * state for a network with any security, and STATE_NONE clears it.
     */
    public static final int[] STATE_SECURED = {R.attr.state_encrypted};
    public static final int[] STATE_NONE = {};

    /**
     * The layout's wifi_enabled view must be this class, because bindViews casts it to this type.
     */
    public static class WifiOnOffToggle extends CheckBox {
        public boolean lock = false;

        public WifiOnOffToggle(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
    
    /**
     * Used for layouts with a separate settings view. After the common setup it takes the top-bar
     * grid from that view and the parental panel from the root container, and sets
     * FLAG_ALT_FOCUSABLE_IM on the window, which changes how the window interacts with the input
     * method.
     */
    public WirelessPrefHelper(Activity context, View view, View settings) {
        this(context,view);
        mGrid = (GridView)settings.findViewById(R.id.top_bar);
        pa = (ParentalAuthenticationQS) root.findViewById(R.id.authentication);
        Window win = context.getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, 
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * The order matters: the helper must exist before initObjects stores the pseudo entries and
     * the adapter into it, and initViews needs the adapter and mWifiManager that initObjects
     * creates.
     */
    public WirelessPrefHelper(Activity context, View view) {
        mRefContext = context;
        mInflater = context.getLayoutInflater();
        mResources = mRefContext.getResources();
        mWifiHelper = new PunitiveWifiHelper(this, mRefContext);
        bindViews(view);
        initObjects();
        initViews();
    }
    
    /**
     * Looks up every widget by id in the given view. initParental later searches inside root, so
     * root must come from this view. A widget of another type makes the cast throw
     * ClassCastException.
     */
    public void bindViews(View view){
        wifiOnOff = view.findViewById(R.id.wifi_onoff_row);
        root = view.findViewById(R.id.rootwifi);
        wifiqs = view.findViewById(R.id.wifiqs);
        mListView = (ListView) view.findViewById(R.id.access_points_list);
        mAccessPointsListContainer = view.findViewById(R.id.access_point_container);
        mWifiEnabled = (WifiOnOffToggle) view.findViewById(R.id.wifi_enabled);
        mConnectNetworkLbl = view.findViewById(R.id.lbl_connect_to_network);
        mDivider = view.findViewById(R.id.divider);
        mLabel = (TextView) view.findViewById(R.id.lbl_wireless_connectivity);
        mSpinner = (ProgressBar) view.findViewById(R.id.progress_small);
        mScanningTxt = (TextView) view.findViewById(R.id.scanning_network);
    }
    
    /**
     * Refreshes the grid from a new settings view. If the parental panel was showing, it is hidden
     * and reopened through bringUpParental, so its layout rules match the current orientation.
     */
    public void redraw(View settings) {
        mGrid = (GridView)settings.findViewById(R.id.top_bar);
        if(pa != null && (pa.getVisibility() == View.VISIBLE)){
            pa.setVisibility(View.GONE);
            bringUpParental();
        }
    }
 
    /**
     * Installs the panel's keyboard and callbacks each time the panel is shown. Success turns
     * Wi-Fi on and writes wifi_status=1. Cancel leaves Wi-Fi off, unchecks the toggle, re-enables
     * it after the click handler disabled it, and restores the label color. Both paths bring back
     * the list area, the on/off row and the grid.
     */
    void initParental(){
        pa = (ParentalAuthenticationQS) root.findViewById(R.id.authentication);
        pa.setCustomKeyboard(mRefContext.getWindow());
        pa.setAuth(new ParentalAuthenticationQS.Authenticable() {
            @Override
            public void onSuccess() {
                pa.setVisibility(View.GONE);
                wifiqs.setVisibility(View.VISIBLE);
                mWifiManager.setWifiEnabled(true);
                // wifi_status in secure settings follows the user's choice: 1 after enabling here
                // and in authenticateParental, 0 when the toggle turns Wi-Fi off.
                Settings.Secure.putInt(mRefContext.getContentResolver(), "wifi_status", 1);
                wifiOnOff.setVisibility(View.VISIBLE);
                mGrid.setVisibility(View.VISIBLE);
            }
            @Override
            public void onCancel() {
                pa.setVisibility(View.GONE);
                wifiqs.setVisibility(View.VISIBLE);
                mWifiEnabled.setChecked(false);
                mWifiEnabled.setEnabled(true);
                mLabel.setTextColor(mResources.getColor(R.color.white));
                wifiOnOff.setVisibility(View.VISIBLE);
                mGrid.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * In portrait the on/off row and the grid stay visible beside the panel; in landscape both are
     * hidden before the panel is shown.
     */
    void bringUpParental(){
        initParental();
        if(mResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            wifiOnOff.setVisibility(View.VISIBLE);
            mGrid.setVisibility(View.VISIBLE);
        } else {
            wifiOnOff.setVisibility(View.GONE);
            mGrid.setVisibility(View.GONE);
        }
        pa.setVisibility(View.VISIBLE);

    }
    
    /**
     * Does anything only when the click left the toggle checked. Otherwise the toggle stays
     * disabled until updateWifiState or the panel's cancel re-enables it.
     */
    void authenticateParental(){
        if(mWifiEnabled.isChecked()){
            // Only the value 1 requires the PIN. When the setting is missing, the default -1
            // counts as unlocked, so Wi-Fi is enabled at once and wifi_status is set to 1. With
            // value 1 the network list is hidden and the parental panel is shown instead.
            int isWifiLocked = Settings.Secure.getInt(mRefContext.getContentResolver(),
                    "password_protected_wifi",-1);
            if(isWifiLocked != 1){
                wifiqs.setVisibility(View.VISIBLE);
                mWifiManager.setWifiEnabled(true);
                Settings.Secure.putInt(mRefContext.getContentResolver(), "wifi_status", 1);
            } else {
                wifiqs.setVisibility(View.GONE);
                ParentalAuthenticationQS pa = (ParentalAuthenticationQS) root.findViewById(R.id.authentication);
                pa.setVisibility(View.VISIBLE);
                bringUpParental();
            }
        }
    }
    
    /**
     * Adapter shown by the list; initObjects creates it over the helper's list, so it is null
     * before that runs.
     */
    public ArrayAdapter<AccessPoint> mAccessPointAdapter;
   
    public void initViews() {
        mWifiEnabled.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The toggle is disabled and the label greyed right away, so more taps are ignored
                // while the radio changes state; updateWifiState re-enables the toggle once the
                // state settles.
                mWifiEnabled.setEnabled(false);
                mLabel.setTextColor(mResources.getColor(R.color.text_disabled));
                boolean checked = mWifiEnabled.isChecked();
                if(!checked){
                    // Turning off clears the list first, then disables the radio and records
                    // wifi_status=0 in secure settings.
                    mWifiHelper.clearList();
                    mWifiManager.setWifiEnabled(checked);
                    Settings.Secure.putInt(mRefContext.getContentResolver(), "wifi_status", 0);
                } else {
                    authenticateParental();
                }
            }
        });

        // A cache color hint of zero makes the list draw with a transparent background while
        // scrolling.
        mListView.setCacheColorHint(0);
        mListView.setSmoothScrollbarEnabled(true);
        mListView.setAdapter(mAccessPointAdapter);

        mListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent,
                                            View view, 
                                            int position, 
                                            long id){
                        // getView stores each row's AccessPoint under this tag, so the clicked
                        // item comes from the row view, not from the position. The two pseudo ids
                        // set in initObjects lead to the add flow (showDialog with null) and to
                        // the system IP settings screen; any other row opens the edit dialog.
                        mSelected = (AccessPoint)view.getTag(
                                R.id.wirelessprefhelper_accesspointlist_data);
                        if (mSelected.networkId == -123456789) {
                            // show add dialog
                            showDialog(null, true);
                        } else if (mSelected.networkId == -123456788) {
                            // go to other IP settings
                            Intent i = new Intent();
                            i.setAction(Settings.ACTION_WIFI_IP_SETTINGS);
                            mRefContext.startActivity(i);
                        } else {
                            showDialog(mSelected, true);
                        }
                    }
                });
        
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mListViewScrollState = scrollState;
            }
            public void onScroll(AbsListView view, int firstVisibleItem, 
                int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Clears the selection only when its id is not INVALID_NETWORK_ID. A saved network or a pseudo
     * row is dropped, while an unsaved pick stays selected.
     */
    public void networkIdChanged(){
        if ((mSelected != null) && (mSelected.networkId != WifiConfiguration.INVALID_NETWORK_ID)) {
            mSelected = null;
        }
    }

    public void initObjects() {
        // pseudo entries for "add network" and "advanced settings"
        mWifiHelper.mAddNetwork = new AccessPoint(mRefContext.getString(R.string.wifi_add_network), 
                0, -123456789);

        mWifiHelper.mAdvancedSettings = new AccessPoint(mRefContext.getString(R.string.wifi_menu_advanced), 
                0, -123456788);

        // The adapter wraps the list that initApList returns, and the helper then receives the
        // adapter, so the helper and the list view work on the same list.
        mAccessPointAdapter = new AccessPointAdapter(mRefContext, 
                R.layout.access_point_row, mWifiHelper.initApList());

        // Must be fetched before initViews and show run, because their listeners and updateUi read
        // it.
        mWifiManager = (WifiManager)mRefContext.getSystemService(Context.WIFI_SERVICE);

        mWifiHelper.initObjects(mAccessPointAdapter);

        // Acts on mSelected using the dialog's current config. Negative forgets the selected
        // network. Neutral on a saved network writes a changed password and saves the networks.
        // Positive on a saved network writes a changed password and then connects. For a new
        // network, Positive builds an open config or adds the dialog's secured config. The adapter
        // is refreshed after every button.
        mDialogOnClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                // Read before the button is known; the open-network path replaces it with a new
                // config.
                WifiConfiguration config = mDialog.getConfig();

                // the user has chosen to forget the network
                if (button == DialogInterface.BUTTON_NEGATIVE && mSelected != null) {   
                    if (mSelected != null) {
                        mPasswordValidated = true;
                        mWifiHelper.forget(mSelected.networkId);
                    }
                } else if (button == DialogInterface.BUTTON_NEUTRAL && mDialog != null) {
                    // Only a saved network with a changed password is updated here.
                    if (mSelected.networkId != WifiConfiguration.INVALID_NETWORK_ID) {
                        if (mDialog.isPasswordChanged()) {
                            // Update the password that the user has changed and
                            // save the networks.
                            int networkId = mSelected.networkId;
                            config.networkId = mSelected.networkId;
                            mWifiManager.updateNetwork(config);
                            if (networkId != WifiConfiguration.INVALID_NETWORK_ID) {
                                config.networkId = networkId;
                                mWifiHelper.saveNetworks();
                            }
                        } 

                    }
                } else if (button == DialogInterface.BUTTON_POSITIVE && mDialog != null) {
                    // A saved network is connected by its existing id; a password update, if any,
                    // is written first so the connection uses it.
                    if (mSelected.networkId != WifiConfiguration.INVALID_NETWORK_ID) {
                        // if the password has changed, then update it.
                        if (mDialog.isPasswordChanged()) {
                            config.networkId = mSelected.networkId;
                            mWifiManager.updateNetwork(config);
                        }
                        // connect to the selected network
                        mWifiHelper.connect(mSelected.networkId, mSelected.ssid);
                    } else {
                        if (mSelected.security == AccessPoint.SECURITY_NONE) {
                            // Open network: add it without a password,
                            // enable it and connect.
                            config = new WifiConfiguration();
                            // WifiConfiguration.SSID expects the name in double quotes, for
                            // example MyNet becomes "MyNet".
                            config.SSID = AccessPoint.convertToQuotedString(mSelected.ssid);
                            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                            int netid = mWifiManager.addNetwork(config);
                            // Passing false enables this network without disabling the other
                            // configured networks.
                            mWifiManager.enableNetwork(netid, false);
                            mWifiHelper.connect(netid, mSelected.ssid);
                        } else {
                            // connect to the network, password has been set for a new network. 
                            int netid = mWifiManager.addNetwork(config);
                            // addNetwork returns INVALID_NETWORK_ID when it rejects the config; in
                            // that case no connection is tried.
                            if (netid != WifiConfiguration.INVALID_NETWORK_ID) {
                                mWifiHelper.connect(netid, mSelected.ssid);
                            }
                        }
                    }
                }

                // Runs after every button, including an ignored one, so the rows show any state
                // the actions above changed.
                mAccessPointAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Starts the helper's state handlers. It stops the service that hide may have started for a
     * pending connection and cancels the notification with id 1. Then it retries any network that
     * is waiting on the keystore and matches the toggle and list to the radio.
     */
    public void show() {
        mWifiHelper.initStateHandlers(mRefContext); 
        // Hide service if running.
        mRefContext.stopService(new Intent(mRefContext, WifiHelperService.class));
        ((NotificationManager)mRefContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
        // The network left waiting on a keystore unlock is connected only if the keystore now
        // tests NO_ERROR. The id is reset either way, so each wait gets a single attempt.
        if (mKeyStoreNetworkId != WifiConfiguration.INVALID_NETWORK_ID
                && KeyStore.getInstance().test() == KeyStore.NO_ERROR) {
            mWifiHelper.connect(mKeyStoreNetworkId, null);
        }
        mKeyStoreNetworkId = WifiConfiguration.INVALID_NETWORK_ID;
        updateUi();
    }
    
    /**
     * Closes any open network dialog when the user leaves the activity.
     */
    public void onUserLeaveHint(){
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
    /**
     * Reads the radio state directly, without waiting for a callback. Only WIFI_STATE_ENABLED
     * shows the list container, the connect label and the divider and checks the toggle. Every
     * other state, including ENABLING, hides them.
     */
    private void updateUi() {

        boolean enabled = mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
        int visibility = enabled ? View.VISIBLE : View.GONE;

        mAccessPointsListContainer.setVisibility(visibility);
        mConnectNetworkLbl.setVisibility(visibility);

        mDivider.setVisibility(visibility);

        mWifiEnabled.setChecked(enabled);
    }

    /**
     * If a connection is still pending, the helper's pending SSID goes to WifiHelperService in the
     * requestedSsid extra, so the attempt carries on after the panel closes; show stops that
     * service again. The state handlers are then cleared and the parental panel hidden. Any
     * exception from these steps is caught here.
     */
    public void hide() {
        try{
            if (mWifiHelper.isPending()) {
                // hand the pending connection over to a service
                Intent intent = new Intent(mRefContext, WifiHelperService.class);
                intent.putExtra("requestedSsid", mWifiHelper.getPendingSsid());
                mRefContext.startService(intent);
            }
            mWifiHelper.clearStateHandlers(mRefContext);
            if(pa != null){
                pa.setVisibility(View.GONE);
            }
        }catch(Exception e){}
    }

    /**
     * Any earlier dialog is dismissed first, so only one is open. A null access point, from the
     * add-network row, sends a Wi-Fi settings intent to MainScreen.addWifiNetwork with the value
     * 2, the edit flag in its extras and the voice-launch category; mRefContext must then be a
     * MainScreen, or the cast throws. Otherwise a WifiDialog is built around the shared listener.
     */
    private void showDialog(AccessPoint accessPoint, boolean edit) {
        if (mDialog != null) {
            mDialog.dismiss();
        }

        if(accessPoint == null){
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_WIFI_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addCategory("android.intent.category.VOICE_LAUNCH");
            Bundle b = new Bundle();
            b.putBoolean("edit", edit);
            intent.putExtras(b);
            ((MainScreen)mRefContext).addWifiNetwork(intent, 2);
            
        } else {
            mDialog = new WifiDialog(mRefContext, mDialogOnClick, accessPoint, edit);
            mDialog.show();
        }
    }

    /**
     * Sets the toggle and label from a WifiManager radio state. DISABLING and ENABLING disable the
     * toggle and grey the label; DISABLED and ENABLED re-enable it with a white label. Only
     * ENABLED shows the list area.
     */
    public void updateWifiState(int state) {
        switch (state) {
        case WifiManager.WIFI_STATE_DISABLING:
            mWifiEnabled.setEnabled(false);
            mLabel.setTextColor(mResources.getColor(R.color.text_disabled));
            break;
        case WifiManager.WIFI_STATE_DISABLED:
            mWifiEnabled.setChecked(false);
            mLabel.setTextColor(mResources.getColor(R.color.white));
            mWifiEnabled.setEnabled(true);
            break;
        case WifiManager.WIFI_STATE_ENABLING:
            mWifiEnabled.setChecked(true);
            mWifiEnabled.setEnabled(false);
            mLabel.setTextColor(mResources.getColor(R.color.text_disabled));
            break;
        case WifiManager.WIFI_STATE_ENABLED:
            mWifiEnabled.setChecked(true);
            mLabel.setTextColor(mResources.getColor(R.color.white));
            mWifiEnabled.setEnabled(true);
            break;
        default:
            mWifiEnabled.setChecked(false);
            mWifiEnabled.setEnabled(true);
        }

        if (state == WifiManager.WIFI_STATE_ENABLED) {
            mDivider.setVisibility(View.VISIBLE);
            mConnectNetworkLbl.setVisibility(View.VISIBLE);
            mAccessPointsListContainer.setVisibility(View.VISIBLE);
        } else {
            mDivider.setVisibility(View.GONE);
            mConnectNetworkLbl.setVisibility(View.GONE);
            mAccessPointsListContainer.setVisibility(View.GONE);
        }
        // Overrides the checked state chosen by the switch: the toggle is checked for every state
        // except DISABLED, DISABLING and UNKNOWN, so ENABLING stays checked and UNKNOWN ends
        // unchecked.
        mWifiEnabled.setChecked(WifiManager.WIFI_STATE_DISABLED != state 
                && WifiManager.WIFI_STATE_DISABLING != state
                && WifiManager.WIFI_STATE_UNKNOWN != state);
    }

    /**
     * Shows an alert with only an OK button that names the access point in quotes, or uses a
     * fallback name string when apName is null. passwordError chooses the mismatch message over
     * the generic one; both use the same title.
     */
    public void reportError(String apName, boolean passwordError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mRefContext);

        if (passwordError) {
            builder.setMessage(mRefContext.getString(R.string.password_mismatch_message, 
                            (apName != null) ? AccessPoint.convertToQuotedString(apName) 
                                             : mRefContext.getString(R.string.password_mismatch_ap_name)));
            builder.setTitle(mRefContext.getString(R.string.password_mismatch_title));

        } else {
            builder.setMessage(mRefContext.getString(R.string.generic_error_message, 
                    (apName != null) ? AccessPoint.convertToQuotedString(apName) 
                                     : mRefContext.getString(R.string.password_mismatch_ap_name)));
            builder.setTitle(mRefContext.getString(R.string.password_mismatch_title));
        }

        // The OK button only cancels the dialog; no state in this class changes.
        builder.setNeutralButton(mRefContext.getString(R.string.dlg_ok), 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Adds the config, enables it without disabling the others, and writes the new id back into
     * config so requireKeyStore can record it. A rejected config, one that gets
     * INVALID_NETWORK_ID, is neither saved nor connected.
     */
    public void addNetworkSave(WifiConfiguration config) {
        int netId = mWifiManager.addNetwork(config);
        if (netId != WifiConfiguration.INVALID_NETWORK_ID) {
            mWifiManager.enableNetwork(netId, false);            
            config.networkId = netId;

            // if the network requires the keystore and the keystore
            // is not unlocked, only save the networks now; the
            // connection is made once the keystore is unlocked.
            // Otherwise connect right away.
            if (requireKeyStore(config)) {
                mWifiHelper.saveNetworks();
            } else {
                // SSID is stored in quotes, so the quotes are removed before the plain name goes
                // to connect.
                mWifiHelper.connect(netId, AccessPoint.removeDoubleQuotes(config.SSID));
            } 
        }
    }

    /**
     * Returns true only when the config needs the keystore and the keystore test does not give
     * NO_ERROR. In that case it also records the network id and opens the credential unlock
     * screen, and the next show call uses that id. It returns false when no keystore is needed or
     * the keystore already tests NO_ERROR.
     */
    private boolean requireKeyStore(WifiConfiguration config) {
        boolean result = false;
        if (WifiDialog.requireKeyStore(config) &&
            KeyStore.getInstance().test() != KeyStore.NO_ERROR) {
            // Keystore needs to be unlocked.
            mKeyStoreNetworkId = config.networkId;
            mRefContext.startActivity(new Intent("com.android.credentials.UNLOCK"));
            result = true;
        }
        return result;
    }

    private class AccessPointAdapter extends ArrayAdapter<AccessPoint> {
        /**
         * Keeps a row's child views under the row tag, so findViewById runs once per inflated row,
         * not on every bind.
         */
        private class ViewHolder {
            public int       mPosition;
            public ImageView mSignalImage;
            public TextView  mSsid;
            public TextView  mStatus;
        }

        AccessPointAdapter(Context context, int textViewResourceId, ArrayList<AccessPoint> list) {
            super(context, textViewResourceId, list);
        }

        /**
         * Scrolls the list to a row that shows a live state. With offset false it always acts;
         * with offset true, which both callers pass, it acts only while the helper has a pending
         * connection. While the user drags, the list is left alone; during a fling it scrolls
         * smoothly; otherwise it jumps to the row.
         */
        private void setListToPos(int position, boolean offset) {
            if (!offset || mWifiHelper.isPending()) {
                switch (mListViewScrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        mListView.setSelection(position);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        mListView.smoothScrollToPosition(position);
                        break;
                    default:
                        mListView.setSelection(position);
                        break;
                }   
            }
        }

        /**
         * Takes row data from the helper's getAccessPoint, not from the adapter's own list, and
         * stores each AccessPoint under the data tag that the item click listener reads.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AccessPoint accessPoint;
            View row;
            ViewHolder viewHolder;

            if (convertView == null) {
                row = mInflater.inflate(R.layout.access_point_row, null);
            } else {
                row = convertView;
            }

            // A reused row already carries a holder; a new row gets one built and tagged.
            viewHolder = (ViewHolder)row.getTag(R.id.wirelessprefhelper_accesspointlist_row);

            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                viewHolder.mSignalImage = (ImageView) row.findViewById(R.id.ap_signal);
                viewHolder.mSsid = (TextView) row.findViewById(R.id.ap_ssid);
                viewHolder.mStatus = (TextView) row.findViewById(R.id.ap_status);
                viewHolder.mPosition = position;
                row.setTag(R.id.wirelessprefhelper_accesspointlist_row, viewHolder);
            }

            accessPoint = mWifiHelper.getAccessPoint(position);
            row.setTag(R.id.wirelessprefhelper_accesspointlist_data, accessPoint);
            DetailedState state = accessPoint.getState();

            String apStateStr = getAccessPointStateString(state);
            viewHolder.mStatus.setText(apStateStr);
            viewHolder.mSsid.setText(accessPoint.ssid);

            // Text is black unless connected. A connected row gets white text and the selected
            // background. A row with another live state scrolls into view. A row matching both the
            // pending SSID and the pending network id shows the attempting status and scrolls into
            // view. Every non-connected row clears its background, because a reused row may still
            // carry the connected one.
            int color = Color.BLACK;

            if (DetailedState.CONNECTED == state) {
                color = Color.WHITE;
                row.setBackgroundResource(R.drawable.wifi_listitem_toprow_selected);
            } else if (apStateStr.length() != 0) {
                setListToPos(position, true);
                row.setBackgroundDrawable(null);
            // not connected, but we are trying to connect.
            } else if (accessPoint.ssid.equals(mWifiHelper.getPendingSsid()) &&
                    accessPoint.networkId == mWifiHelper.getPendingNetworkId()) {
                viewHolder.mStatus
                    .setText(mResources.getString(R.string.wifi_status_attempting));
                setListToPos(position, true); 
                row.setBackgroundDrawable(null);
            } else {
                row.setBackgroundDrawable(null);
            }

            viewHolder.mSsid.setTextColor(color);
            viewHolder.mStatus.setTextColor(color);

            // update the image to be a signal image.
            ImageView signalImage = viewHolder.mSignalImage;
            // Pseudo rows get fixed add and settings icons. Real networks use the signal drawable,
            // with the encrypted state for any security and the access point's level as the
            // drawable level.
            if (accessPoint.networkId == -123456789) {
                signalImage.setImageResource(R.drawable.wifi_add); 
            } else if (accessPoint.networkId == -123456788) {
                signalImage.setImageResource(R.drawable.wifi_settings);
            } else {
                signalImage.setImageResource(R.drawable.wifi_signal);
                signalImage.setImageState(accessPoint.security 
                        != AccessPoint.SECURITY_NONE 
                        ? STATE_SECURED : STATE_NONE, true); 
                signalImage.setImageLevel(accessPoint.getLevel());
            }

            return row;
        } 
    }
    
    /**
     * Only five detailed states give text. Any other state, null included, gives an empty string,
     * which getView treats as no live state.
     */
    private String getAccessPointStateString(DetailedState state) {
        String apStateStr = "";
        if (state == DetailedState.CONNECTED) {
            apStateStr = mResources.getString(R.string.accesspoint_connected);
        } else if (state == DetailedState.CONNECTING) {
            apStateStr = mResources.getString(R.string.accesspoint_connecting); 
        } else if (state == DetailedState.OBTAINING_IPADDR) {
            apStateStr = mResources.getString(R.string.accesspoint_obtainingip);
        } else if (state == DetailedState.DISCONNECTING) {
            apStateStr = mResources.getString(R.string.accesspoint_disconnecting);
        } else if (state == DetailedState.AUTHENTICATING) {
            apStateStr = mResources.getString(R.string.accesspoint_authenticating);
        } 

        return apStateStr;
    }

    /**
     * When pendingRequestDone receives error code 5, this helper reports a non-password error for
     * the last SSID, forgets the last network, refreshes the adapter and cancels the pending
     * timeout callback. The base handling then runs for every code.
     */
    private class PunitiveWifiHelper extends WifiHelper {
        public PunitiveWifiHelper(wifiViewInterface view, Activity context) {
            super(view, context);
        }

        @Override
        public void pendingRequestDone(int errorCode) {
            // the connection attempt failed: report it and forget the network
            if (errorCode == 5) {
                mView.reportError(mLastSsidConnected, false);
                forget(mLastNetworkConnected);
                WirelessPrefHelper.this.mAccessPointAdapter.notifyDataSetChanged();
                mWifiTimeoutHandler.removeCallbacks(mWifiTimeoutRunnable);
            }
            super.pendingRequestDone(errorCode);
        }
    }
    
    public void pauseWifiScan(){
        // Pauses the helper's scanner object directly.
        mWifiHelper.mScanner.pause();
    }
    
    /**
     * INVISIBLE, not GONE, keeps the space of the spinner and text, so the layout does not shift
     * when scanning starts or stops.
     */
    public void updatingList(boolean isScanning){
        if(isScanning){
            mScanningTxt.setVisibility(View.VISIBLE);
            mSpinner.setVisibility(View.VISIBLE);
        }else {
            mScanningTxt.setVisibility(View.INVISIBLE);
            mSpinner.setVisibility(View.INVISIBLE);
        }
    }
}
