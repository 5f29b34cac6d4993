package com.dorsavia.android.driver.geo;

import android.location.Location;

/**
 * Distances between location fixes.
 */
public final class GeoUtils {

	private GeoUtils() {
	}

	/**
	 * The distance between two fixes in metres.
	 */
	public static double distanceBetween(Location a, Location b) {
		return a.distanceTo(b);
	}
}
