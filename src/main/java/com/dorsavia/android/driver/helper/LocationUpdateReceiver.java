package com.dorsavia.android.driver.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.cylavik.util.Logger;

/**
 * Alarm-driven tick that sends one location message and then reschedules itself.
 */
class LocationUpdateReceiver extends BroadcastReceiver {
	
	final LocationTrackingFusedHelper helper;
	
	LocationUpdateReceiver(LocationTrackingFusedHelper helper) {
		super();
		this.helper = helper;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (DriverStateManager.getInstance(this.helper.application).isLoggedIn()) {
			// The else branch also runs when isUpdateNecessary() is false.
			if (WebnetApplication.isConnected() && this.helper.isUpdateNecessary()) {
				this.helper.sendMessage(this.helper.buildLocationMessage(), null);
			} else {
				Logger.logDebug("Cannot send location update, no network connection");
			}
		} else {
			// driver has logged out, update the tracking mode:
			this.helper.updateTrackingMode();
		}
		// This is checked after updateTrackingMode(), so a logout that switches tracking OFF ends the
		// alarm chain.
		if (!this.helper.mode.equals(LocationTrackingFusedHelper.Mode.OFF)) {
			// schedule the next location update:
			this.helper.scheduleAlarm(false);
		}
		
	}
	
}
