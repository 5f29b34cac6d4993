package com.dorsavia.android.driver.geo;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.ridehail.driver.R;
import com.cylavik.util.AppUtils;
import com.dorsavia.android.driver.core.WebnetApplication;

import java.util.Locale;

/**
 * Distances in kilometres between map points and fixes, and their display text.
 */
public final class BookingDistanceFormatter {
	/** Mean earth radius in km. */
	static final double EARTH_RADIUS_KM = 6371.0088;
	/** Miles per kilometre. */
	public static final double MILES_PER_KM = 0.6213709712028503;

	private BookingDistanceFormatter() {
	}

	/**
	 * The distance between the points as "%.2f %s", in km or miles by the device's unit system
	 * (like BookingData.formatDistance), e.g. "12.30 km" or "7.64 mi".
	 */
	public static String formatDistance(LatLng a, LatLng b) {
		double km = distanceBetween(a, b);
		if (AppUtils.usesMetricUnits()) {
			return String.format(Locale.getDefault(), "%.2f %s", km, WebnetApplication.getInstance().getString(R.string.units_distance_km));
		}
		return String.format(Locale.getDefault(), "%.2f %s", km * MILES_PER_KM, WebnetApplication.getInstance().getString(R.string.units_distance_miles));
	}

	/**
	 * The distance between two fixes, in km (or in miles when km is false).
	 */
	public static double distanceKm(Location a, Location b, boolean km) {
		double distance = a.distanceTo(b) / 1000.0;
		return km ? distance : distance * MILES_PER_KM;
	}

	/**
	 * The great-circle distance between the points in km.
	 */
	public static double distanceBetween(LatLng a, LatLng b) {
		float[] results = new float[1];
		Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
		return results[0] / 1000.0;
	}

	/**
	 * True when p lies within toleranceKm of the segment from a to b. Measured on a flat
	 * projection around p, which holds for the short sections of a route.
	 */
	public static boolean isNearSegment(LatLng a, LatLng b, LatLng p, Double toleranceKm) {
		double kmPerDegree = Math.PI * EARTH_RADIUS_KM / 180.0;
		double kmPerDegreeLng = kmPerDegree * Math.cos(Math.toRadians(p.latitude));
		// a and b in km, with p at the origin
		double ax = (a.longitude - p.longitude) * kmPerDegreeLng;
		double ay = (a.latitude - p.latitude) * kmPerDegree;
		double bx = (b.longitude - p.longitude) * kmPerDegreeLng;
		double by = (b.latitude - p.latitude) * kmPerDegree;

		double dx = bx - ax;
		double dy = by - ay;
		double lengthSquared = dx * dx + dy * dy;
		// the point of the segment closest to p, as a fraction from a to b
		double t = 0;
		if (lengthSquared > 0) {
			t = Math.max(0, Math.min(1, -(ax * dx + ay * dy) / lengthSquared));
		}
		double cx = ax + t * dx;
		double cy = ay + t * dy;
		return Math.sqrt(cx * cx + cy * cy) <= toleranceKm;
	}
}
