/*
 * Service that watches one Wi-Fi connection attempt for up to 30 seconds. Each start reads the
 * requestedSsid extra, registers a receiver for supplicant and connectivity broadcasts, and posts
 * a timeout on a main-thread Handler. Reaching CONNECTED stops the service quietly, while an
 * authentication error or the timeout first calls pushNotify, which subclasses override to report
 * the failure. onDestroy removes the pending timeout and the receiver.
 */
package com.android.settings.wifi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class WifiHelperServiceBase extends Service
{
    private Runnable mWifiTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            pushNotify(WifiHelperServiceBase.this);
            // stopSelf leads to onDestroy, which unregisters the receiver and removes this
            // callback.
            stopSelf();

        }
    };


    private Handler mWifiTimeoutHandler;
    private BroadcastReceiver mReceiver;

    /**
     * Protected so subclasses can use it in pushNotify; null when the start intent lacks the
     * extra.
     */
    protected String requestedSsid;
    private IntentFilter mFilter;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        requestedSsid = intent.getStringExtra("requestedSsid");
        // Created inside onStartCommand, which runs on the main thread, so the timeout runs there
        // too. A second start replaces the first one's timeout and receiver.
        if (mWifiTimeoutHandler != null) {
            mWifiTimeoutHandler.removeCallbacks(mWifiTimeoutRunnable);
        }
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        mWifiTimeoutHandler = new Handler();

        mFilter = new IntentFilter();
        Log.d("WifiHelperService","Starting service");
        mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                    // Defaults to -1 when the broadcast carries no error, so it never matches
                    // ERROR_AUTHENTICATING.
                    int supplicantError = intent.getIntExtra(  WifiManager.EXTRA_SUPPLICANT_ERROR, -1);

                    if(supplicantError ==  (WifiManager.ERROR_AUTHENTICATING))
                    {
                        pushNotify(context);
                        stopSelf();

                    }

                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    NetworkInfo info = (NetworkInfo)     intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    // Any CONNECTED network ends the watch; the SSID is not compared with
                    // requestedSsid.
                    if(info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        stopSelf();
                    }
                }

            }
        };
        registerReceiver(mReceiver, mFilter);

        // 30 secs timeout
        mWifiTimeoutHandler.postDelayed(mWifiTimeoutRunnable, 1000*30);

        // If the process is killed the service is not recreated, so a watch resumes only on a new
        // start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        if(mWifiTimeoutHandler != null)
        {
            mWifiTimeoutHandler.removeCallbacks(mWifiTimeoutRunnable);
        }
        if(mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        Log.d("WifiHelperService","done");
        super.onDestroy();
    }


    protected void pushNotify(Context context)
    {
        // Should be overridden!

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
