/*
 * Opens the system location settings when the GPS dialog's button is pressed, and falls back to
 * the general settings screen if that start throws. Afterwards it clears the host activity's
 * gpsDialogShown flag.
 */
package com.dorsavia.android.driver;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.cylavik.util.Logger;

class GpsSettingsClickListener implements DialogInterface.OnClickListener {

	final GpsErrorDialogRunnable host;
	
	GpsSettingsClickListener(GpsErrorDialogRunnable host) {
		this.host = host;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		Logger.logDebug("Open an settings activity for enabling gps"); 
		try {
			host.activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		}
		catch(Exception e) {
			Logger.logError("Failed in opening GPS settings");
			// Only the error message is logged here, without the exception itself.
			host.activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
		}
		host.activity.gpsDialogShown = false;
	}
}
