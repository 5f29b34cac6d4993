/*
 * Holds the latest location from one named provider, together with the system time it was recorded
 * rather than the location's own timestamp. The provider is set once at construction, and
 * setLocation() replaces the location and restamps the time.
 */
package com.dorsavia.android.driver.helper;

import android.location.Location;

public class LocationFix {

	// timestamp of the update (system time)
	private Long time;
	// reference to the location
	private Location location;

	// name of the provider
	private String provider;
	
	// parent class
	final LocationTrackingFusedHelper helper;

	public LocationFix(LocationTrackingFusedHelper helper, String provider, Location location) {
		this.helper = helper;
		// A null time makes update() stamp the fix with the current system time. The location may
		// be null, which hasLocation() then reports.
		this.update(provider, location, null);
	}

	private void update(String provider, Location location, Long time) {
		if (time != null) {
			this.time = time;
		} else {
			this.time = System.currentTimeMillis();
		}
		this.location = location;
		this.provider = provider;
	}

	public String getProvider() {
		return this.provider;
	}

	public void setLocation(Location location) {
		this.location = location;
		this.time = System.currentTimeMillis();
	}

	public boolean hasLocation() {
		return this.location != null;
	}

	public Location getLocation() {
		return this.location;
	}

	public Long getTime() {
		return this.time;
	}

}
