/*
 * Broadcast receiver that, on each received intent, asks PusherClient to schedule a connection
 * check if DriverStateManager reports the driver as logged in. Exceptions from the lookup or the
 * scheduling are caught and logged.
 */
package com.dorsavia.android.driver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.helper.PusherClient;
import com.cylavik.util.Logger;

public class NetworkChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// With an empty message this logs only the caller's location.
			Logger.logDebug("");
			DriverStateManager driverStateManager = DriverStateManager.getInstance(WebnetApplication.getInstance());
			if (driverStateManager.isLoggedIn()) {
				// Network status has changed and driver is logged in, schedule a pusher connection check.
				PusherClient pusherClient = PusherClient.getInstance(WebnetApplication.getInstance());
				pusherClient.scheduleCheck();
			}
		}
		catch (Exception e) {
			Logger.logError("Error in handling network state change, e = " + e.getMessage());
		}
	}
}
