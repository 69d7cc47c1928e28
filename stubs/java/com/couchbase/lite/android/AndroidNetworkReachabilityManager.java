/*
 * Stand-in for couchbase-lite-android's AndroidNetworkReachabilityManager: tells java-core's
 * replicators whether the device is online, as android.net.ConnectivityManager reports it, and
 * while listening tells them of each connectivity change broadcast.
 */
package com.couchbase.lite.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.couchbase.lite.NetworkReachabilityManager;

public class AndroidNetworkReachabilityManager extends NetworkReachabilityManager {
    private final Context context;
    private BroadcastReceiver receiver;

    public AndroidNetworkReachabilityManager(Context context) {
        this.context = context;
    }

    @Override
    @SuppressWarnings("deprecation")
    public synchronized void startListening() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isOnline()) {
                    notifyListenersNetworkReachable();
                } else {
                    notifyListenersNetworkUneachable();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
    }

    @Override
    public synchronized void stopListening() {
        if (receiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Already unregistered.
        }
        receiver = null;
    }

    /** Online when the active network is connected. */
    @Override
    @SuppressWarnings("deprecation")
    public boolean isOnline() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
