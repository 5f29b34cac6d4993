/*
 * LocationManager listener for the network provider. It copies provider status and enabled state
 * into the helper's networkStatus and networkEnabled fields. For each location update it stores
 * the fix in networkLocation and then runs the helper's processLocation().
 */
package com.dorsavia.android.driver.helper;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import com.cylavik.util.Logger;

/**
 * Location listener used only for "network" provider.
 *
 */
class NetworkLocationListener implements LocationListener {
	
	final LocationTrackingFusedHelper helper;
	
	NetworkLocationListener(LocationTrackingFusedHelper helper) {
		this.helper = helper;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Codes other than the three known constants are logged as UNKNOWN, but the raw status is
		// still stored on the helper.
		String strStatus = "UNKNOWN";
		switch(status){
			case LocationProvider.OUT_OF_SERVICE:
				strStatus = "OUT_OF_SERVICE"; break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				strStatus = "TEMPORARILY_UNAVAILABLE"; break;
			case LocationProvider.AVAILABLE:
				strStatus = "AVAILABLE"; break;
		}
		Logger.logDebug("Network-listener: provider '"+provider+"' status changed: "+strStatus+", extras = "+extras);
		this.helper.networkStatus = status;
	}

	@Override
	public void onProviderEnabled(String provider) {
		Logger.logDebug("Network-listener: provider '"+provider+"' enabled");
		this.helper.networkEnabled = true;
	}

	@Override
	public void onProviderDisabled(String provider) {
		Logger.logDebug("Network-listener: provider '"+provider+"' disabled");
		this.helper.networkEnabled = false;
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		Logger.logDebug("\n"+"LOC NETWORK: "+newLocation);
		// setLocation() restamps networkLocation with the current system time before
		// processLocation() reads it.
		this.helper.networkLocation.setLocation(newLocation);
		this.helper.processLocation();
	}
	
}
