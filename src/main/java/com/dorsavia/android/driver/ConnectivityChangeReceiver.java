/*
 * Reacts to a connectivity broadcast by asking the connectivity service, through the owning
 * activity, whether the active network is connected. It stores the answer in the static
 * MainActivity.networkAvailable flag and then has the activity refresh its network error icon.
 */
package com.dorsavia.android.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class ConnectivityChangeReceiver extends BroadcastReceiver {
    ConnectivityChangeReceiver(MainActivity activity) {
        this.activity = activity;
    }

    final MainActivity activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager conn = (ConnectivityManager) activity.
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = conn.getActiveNetworkInfo();

        // A null active network counts as unavailable, so the flag becomes false instead of the
        // code dereferencing null.
        MainActivity.networkAvailable = (networkInfo == null ? false
                : networkInfo.isConnected());

        activity.updateNetworkErrorIcon();
    }
}
