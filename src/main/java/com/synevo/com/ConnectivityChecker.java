/*
 * Caches the connectivity state in a static flag that onReceive refreshes on each broadcast, so
 * isConnected answers from any thread without asking the system.
 */
package com.synevo.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receiver of android.net.conn.CONNECTIVITY_CHANGE, declared in the manifest. It keeps whether
 * the active network is connected; until the first change arrives the app counts as connected.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    private static volatile boolean connected = true;

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network counts as disconnected, and so does an active network that is not
        // connected.
        connected = info != null && info.isConnected();
    }
}
