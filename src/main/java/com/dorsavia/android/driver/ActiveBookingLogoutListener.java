/*
 * Handles a click in a GPS error dialog whose host is a GpsErrorDialogRunnable. With an active
 * booking it only logs. Without one it logs the driver out through DriverStateManager, starts
 * AccountsActivity and finishes the host activity.
 */
package com.dorsavia.android.driver;

import android.content.DialogInterface;

import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.cylavik.util.ActivityLauncher;
import com.cylavik.util.Logger;

class ActiveBookingLogoutListener implements DialogInterface.OnClickListener {
	
	final GpsErrorDialogRunnable host;
	final boolean hasActiveBooking;
	
	ActiveBookingLogoutListener(GpsErrorDialogRunnable host, boolean hasActiveBooking) {
		this.host = host;
		this.hasActiveBooking = hasActiveBooking;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		if (this.hasActiveBooking) {
			Logger.logDebug("Has an active booking, user chose to do it later");
		}
		else {
			Logger.logDebug("Doesn't have an active booking, user chose to logout");				
			DriverStateManager.getInstance(WebnetApplication.getAppInstance()).logout(true);
			ActivityLauncher.start(host.activity, AccountsActivity.class);
			host.activity.finish();
		}
		// Reset on either branch, so the flag stops reporting the dialog as shown once the driver
		// has chosen.
		host.activity.gpsDialogShown = false;
	}
}
