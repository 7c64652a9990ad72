/*
 * Builds the Wi-Fi failure notification that the inherited service raises, naming the network in
 * requestedSsid.
 */
package com.torvolor.otter.wifi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.android.settings.wifi.WifiHelperServiceBase;
import com.torvolor.otter.MainScreen;
import com.torvolor.otter.R;

/**
 * Watches a connection the panel left pending. When it fails, notification 1 says so; tapping it
 * opens the popup on its Wi-Fi panel.
 */
public class WifiHelperService extends WifiHelperServiceBase {

    @Override
    protected void pushNotify(Context context) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context,
        // outside any task.
        Intent intent = new Intent(context, MainScreen.class);
        intent.setAction("com.torvolor.otter.wifi.launcher");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Reusing id 1 makes a later failure replace the earlier notification rather than add
        // another; auto-cancel removes it once tapped.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.wifi_default)
                .setContentTitle(context.getString(R.string.wifi_notify_title))
                .setContentText(context.getString(R.string.wifi_notify_failed, requestedSsid))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(1, notification);
    }
}
