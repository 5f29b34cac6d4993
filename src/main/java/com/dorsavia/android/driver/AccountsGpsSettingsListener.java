package com.dorsavia.android.driver;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.cylavik.util.Logger;

class AccountsGpsSettingsListener implements DialogInterface.OnClickListener {
	final AccountsActivity activity;

	AccountsGpsSettingsListener(AccountsActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		Logger.logDebug("Open an settings activity for enabling gps"); 
		// If the location settings screen cannot be started, the general settings screen opens
		// instead. The failure is also logged with the exception.
		try {
			activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		}
		catch(Exception e) {
			Logger.logError("Failed in opening GPS settings");
			Logger.logException("Failed in opening GPS settings", e);
			activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
		}
		// Marks the GPS dialog as no longer shown on both paths.
		activity.gpsDialogShown = false;
	}
}
