/*
 * Refreshes the application's shared network state on each broadcast it receives: it reads the
 * active network from ConnectivityManager and stores it, with a connected flag, in static fields
 * of WebnetApplication.
 */
package com.dorsavia.android.driver.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

class NetworkStateReceiver extends BroadcastReceiver {

    final WebnetApplication app;

    NetworkStateReceiver(WebnetApplication app) {
        this.app = app;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) WebnetApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        synchronized(this) {
            WebnetApplication.networkInfo = cm.getActiveNetworkInfo();
            // No active network counts as offline, so connected is set to false instead of keeping
            // its previous value.
            if (WebnetApplication.networkInfo != null ) {
                WebnetApplication.connected = WebnetApplication.networkInfo.isConnected();
            } else {
                WebnetApplication.connected = false;
            }
        }
    }

}
