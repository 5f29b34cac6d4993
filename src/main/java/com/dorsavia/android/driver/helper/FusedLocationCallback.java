/*
 * Receives fused-provider location updates from Google Play services. Each non-null fix is stored
 * in the helper's fusedLocation, which restamps it with the current time, and then the helper's
 * processLocation() runs.
 */
package com.dorsavia.android.driver.helper;

import android.location.Location;

import com.google.android.gms.location.LocationListener;
import com.cylavik.util.Logger;

class FusedLocationCallback implements LocationListener {
	
	final LocationTrackingFusedHelper helper;
	
	FusedLocationCallback(LocationTrackingFusedHelper helper) {
		this.helper = helper;
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		Logger.logDebug("\n"+"LOC FUSED: "+newLocation);
		if (newLocation != null) {
			this.helper.fusedLocation.setLocation(newLocation);
			this.helper.processLocation();
		}
	}
	
}
