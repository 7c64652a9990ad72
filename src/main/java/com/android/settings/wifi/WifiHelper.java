/*
 * Keeps a Wi-Fi access point list and a pending connection request in step with the system's Wi-Fi
 * broadcasts for a panel. The panel sets mAddNetwork and mAdvancedSettings, calls initApList and
 * initObjects, then initStateHandlers to register the receiver and start the Scanner, and
 * clearStateHandlers when it hides. handleEvent routes each broadcast either to
 * updateAccessPoints, which rebuilds the shared list in place, or to updateConnectionState, which
 * refreshes every entry's connection info. connect opens a pending request that pendingRequestDone
 * closes, whether it connected, failed to authenticate or hit the 30-second timeout runnable.
 */
package com.android.settings.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Wi-Fi panel's engine. While the panel shows, the Wi-Fi broadcasts keep the access point
 * list and the view up to date, and a connection that was asked for stays pending until it
 * connects, fails to authenticate or times out.
 */
public class WifiHelper {

    /**
     * What the engine reports to the panel.
     */
    public interface wifiViewInterface {
        void updateWifiState(int state);
        void networkIdChanged();
        void reportError(String apName, boolean passwordError);
        void updatingList(boolean isScanning);
    }

    /** Error code of a pending request that connected. */
    private static final int REQUEST_DONE = 0;

    /**
     * A connect request that has not finished within 30 seconds is ended by mWifiTimeoutRunnable.
     */
    private static final int WIFI_TIMEOUT_MS = 30 * 1000;
    /**
     * Delay between the Scanner's scan attempts while it is resumed.
     */
    private static final int SCAN_INTERVAL_MS = 10 * 1000;

    /**
     * Set by the panel before initApList; they live outside the list so updateAccessPoints can add
     * them back after clearing it.
     */
    public AccessPoint mAddNetwork;
    public AccessPoint mAdvancedSettings;
    public Scanner mScanner = new Scanner();

    protected wifiViewInterface mView;
    /**
     * Unlike the pending pair, these record the last connect request and are not reset by
     * pendingRequestDone.
     */
    protected String mLastSsidConnected;
    protected int mLastNetworkConnected = WifiConfiguration.INVALID_NETWORK_ID;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that built the
     * helper.
     */
    protected Handler mWifiTimeoutHandler = new Handler();
    protected Runnable mWifiTimeoutRunnable = new Runnable() {
        public void run() {
            // The check makes a run after the request already ended do nothing.
            if (isPending()) {
                pendingRequestDone(5);
            }
        }
    };

    private final Context mContext;
    private final WifiManager mWifiManager;
    private final IntentFilter mFilter = new IntentFilter();
    /**
     * Null until initApList; the same list object is cleared and refilled in place, so an adapter
     * built on it sees each rebuild after notifyDataSetChanged.
     */
    private ArrayList<AccessPoint> mAccessPoints;
    private ArrayAdapter<AccessPoint> mAdapter;
    /**
     * Guards against a second register or an unregister of a receiver that is not registered,
     * which the platform rejects.
     */
    private boolean mReceiverRegistered;
    private String mPendingSsid;
    /**
     * INVALID_NETWORK_ID means no request is pending; isPending reads only this field.
     */
    private int mPendingNetworkId = WifiConfiguration.INVALID_NETWORK_ID;
    /**
     * Kept so entries rebuilt by updateAccessPoints get the latest connection info and state.
     */
    private WifiInfo mLastInfo;
    private DetailedState mLastState;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleEvent(intent);
        }
    };

    /**
     * The filter is built once here; the receiver is only registered later by initStateHandlers.
     */
    public WifiHelper(wifiViewInterface view, Context context) {
        mView = view;
        mContext = context;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mFilter.addAction(WifiManager.CONFIGURED_NETWORKS_CHANGED_ACTION);
        mFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
    }

    /**
     * The list the adapter shows; it starts with the two pseudo entries.
     */
    public ArrayList<AccessPoint> initApList() {
        // Each call makes a new list, dropping any list an adapter was given before.
        mAccessPoints = new ArrayList<AccessPoint>();
        mAccessPoints.add(mAddNetwork);
        mAccessPoints.add(mAdvancedSettings);
        return mAccessPoints;
    }

    public void initObjects(ArrayAdapter<AccessPoint> adapter) {
        mAdapter = adapter;
    }

    public AccessPoint getAccessPoint(int position) {
        // Positions count the pseudo entries too, as the list holds them.
        return mAccessPoints.get(position);
    }

    /**
     * Needs initApList and initObjects first, because updateAccessPoints fills mAccessPoints and
     * notifies mAdapter.
     */
    public void initStateHandlers(Context context) {
        if (!mReceiverRegistered) {
            context.registerReceiver(mReceiver, mFilter);
            mReceiverRegistered = true;
        }
        // When Wi-Fi is off, scanning waits for WIFI_STATE_CHANGED_ACTION to report it enabled.
        if (mWifiManager.isWifiEnabled()) {
            mScanner.resume();
        }
        // Fills the list at once from the saved networks and the last scan, without waiting for a
        // broadcast.
        updateAccessPoints();
    }

    public void clearStateHandlers(Context context) {
        if (mReceiverRegistered) {
            context.unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
        // pause also tells the view no scan is under way.
        mScanner.pause();
    }

    private void handleEvent(Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra reads as WIFI_STATE_UNKNOWN, which pauses the Scanner.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN);
            mView.updateWifiState(state);
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                mScanner.resume();
            } else {
                mScanner.pause();
            }
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)
                || WifiManager.CONFIGURED_NETWORKS_CHANGED_ACTION.equals(action)) {
            // The Scanner reported updatingList(true) when the scan started; new results end that.
            updateAccessPoints();
            mView.updatingList(false);
        } else if (WifiManager.NETWORK_IDS_CHANGED_ACTION.equals(action)) {
            mView.networkIdChanged();
            updateAccessPoints();
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            // The -1 default means a broadcast without an error extra never ends the request.
            if (isPending() && intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1)
                    == WifiManager.ERROR_AUTHENTICATING) {
                pendingRequestDone(WifiManager.ERROR_AUTHENTICATING);
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(
                    WifiManager.EXTRA_NETWORK_INFO);
            // The new detailed state replaces mLastState; RSSI changes below pass null to keep it.
            updateConnectionState(info.getDetailedState());
        } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
            updateConnectionState(null);
        }
    }

    /**
     * Saved networks first, then the scan results that match none of them, each network once;
     * sorted, then the pseudo entries.
     */
    private void updateAccessPoints() {
        // Clearing removes the pseudo entries as well; they are added back below.
        mAccessPoints.clear();
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        // getConfiguredNetworks can return null, for example while Wi-Fi is off, and that case
        // leaves only scan results.
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                AccessPoint accessPoint = new AccessPoint(mContext, config);
                // Rebuilt saved entries get the cached connection info so the connected one still
                // shows as such.
                accessPoint.update(mLastInfo, mLastState);
                mAccessPoints.add(accessPoint);
            }
        }
        List<ScanResult> results = mWifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                // Hidden and ad-hoc networks are not shown.
                if (result.SSID == null || result.SSID.length() == 0
                        || result.capabilities.contains("[IBSS]")) {
                    continue;
                }
                boolean found = false;
                // The loop does not stop at the first match: every entry gets update(result), and
                // found records whether any accepted it.
                for (AccessPoint accessPoint : mAccessPoints) {
                    if (accessPoint.update(result)) {
                        found = true;
                    }
                }
                if (!found) {
                    // Because the new entry joins mAccessPoints, a later result for the same
                    // network updates it instead of adding a second one.
                    mAccessPoints.add(new AccessPoint(mContext, result));
                }
            }
        }
        // compareTo sorts the add-network entry last; the advanced entry goes after it.
        mAccessPoints.add(mAddNetwork);
        Collections.sort(mAccessPoints);
        mAccessPoints.add(mAdvancedSettings);
        // The adapter is notified only once the list is complete, pseudo entries included.
        mAdapter.notifyDataSetChanged();
    }

    private void updateConnectionState(DetailedState state) {
        // Connection info is fetched fresh on every call, including the RSSI-only ones.
        mLastInfo = mWifiManager.getConnectionInfo();
        if (state != null) {
            mLastState = state;
        }
        for (AccessPoint accessPoint : mAccessPoints) {
            accessPoint.update(mLastInfo, mLastState);
        }
        // Only the pending network counts: connecting to another network leaves the request
        // pending until it fails or times out.
        if (isPending() && mLastState == DetailedState.CONNECTED && mLastInfo != null
                && mLastInfo.getNetworkId() == mPendingNetworkId) {
            pendingRequestDone(REQUEST_DONE);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Enables that network alone and connects to it; the request stays pending until it is done
     * or the timeout runs.
     */
    public void connect(int networkId, String ssid) {
        // Passing true disables the other networks, and reconnect then starts the attempt.
        mWifiManager.enableNetwork(networkId, true);
        mWifiManager.reconnect();
        mPendingNetworkId = networkId;
        mPendingSsid = ssid;
        mLastNetworkConnected = networkId;
        mLastSsidConnected = ssid;
        // Removing before posting restarts the 30-second window, so an earlier request's timeout
        // cannot end this one early.
        mWifiTimeoutHandler.removeCallbacks(mWifiTimeoutRunnable);
        mWifiTimeoutHandler.postDelayed(mWifiTimeoutRunnable, WIFI_TIMEOUT_MS);
        // Redraws so the list can show the pending network.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Ends the pending request and its timeout. A failed authentication is reported as a password
     * error.
     */
    public void pendingRequestDone(int errorCode) {
        mWifiTimeoutHandler.removeCallbacks(mWifiTimeoutRunnable);
        // Only ERROR_AUTHENTICATING is reported; REQUEST_DONE and any other code end the request
        // quietly.
        if (errorCode == WifiManager.ERROR_AUTHENTICATING) {
            // Runs before mPendingSsid is cleared below, so the view gets the network's name.
            mView.reportError(mPendingSsid, true);
        }
        mPendingSsid = null;
        mPendingNetworkId = WifiConfiguration.INVALID_NETWORK_ID;
        mAdapter.notifyDataSetChanged();
    }

    public boolean isPending() {
        return mPendingNetworkId != WifiConfiguration.INVALID_NETWORK_ID;
    }

    public String getPendingSsid() {
        return mPendingSsid;
    }

    public int getPendingNetworkId() {
        return mPendingNetworkId;
    }

    public void forget(int networkId) {
        mWifiManager.removeNetwork(networkId);
        // Saving persists the removal and rebuilds the list without the forgotten network.
        saveNetworks();
    }

    public void saveNetworks() {
        mWifiManager.saveConfiguration();
        updateAccessPoints();
    }

    /**
     * Empties the list, as when Wi-Fi is being turned off.
     */
    public void clearList() {
        // The pseudo entries go too; the next updateAccessPoints adds them back.
        mAccessPoints.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Scans now and then while resumed, telling the view when a scan is under way.
     */
    public class Scanner extends Handler {
        public void resume() {
            // Skipping when a message is queued keeps resume from starting a second chain of
            // scans.
            if (!hasMessages(0)) {
                sendEmptyMessage(0);
            }
        }

        public void pause() {
            // Drops the queued scan, which ends the chain until resume.
            removeMessages(0);
            mView.updatingList(false);
        }

        @Override
        public void handleMessage(Message message) {
            if (mWifiManager.startScan()) {
                // A scan that fails to start leaves the view's state unchanged.
                mView.updatingList(true);
            }
            // The next attempt is queued whether or not startScan succeeded, so scanning goes on
            // until pause.
            sendEmptyMessageDelayed(0, SCAN_INTERVAL_MS);
        }
    }
}
