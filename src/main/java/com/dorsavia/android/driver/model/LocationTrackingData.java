package com.dorsavia.android.driver.model;

import android.location.Location;
import android.text.format.Time;

import com.cylavik.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Location that also carries a separate capture timestamp in milliseconds and the pk of the booking
 * it was tracked for.
 */
public class LocationTrackingData extends Location {

	private static int count = 0;
	private long timestamp;
	/**
	 * Kept apart from the Location's own provider and exposed through getBookingPk. toJson reports
	 * getProvider() instead.
	 */
	private String bookingPk;

	public LocationTrackingData(Location location, long timestamp, String bookingPk) {
		super(location);
		this.bookingPk = bookingPk;
		this.timestamp = timestamp;
	}

	public LocationTrackingData(LocationTrackingData location) {
		super(location);
		this.bookingPk = location.getBookingPk();
		this.timestamp = location.getTimestamp();
	}

	public String getBookingPk() {
		return bookingPk;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public JSONObject toJson() {
		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("lat", getLatitude());
			jsObject.put("lng", getLongitude());

			if (hasAccuracy()) {
				jsObject.put("acu", getAccuracy());
			}

			if (hasSpeed()) {
				jsObject.put("spd", getSpeed());
			}

			if (hasAltitude()) {
				jsObject.put("elv", getAltitude());
			}

			if (hasBearing()) {
				jsObject.put("bea", getBearing());
			}

			String provider = getProvider();
			if (provider != null) {
				jsObject.put("src", provider);
			}
			Time time = new Time();
			// timestamp is epoch milliseconds. format3339(false) gives a full date-time string, not a
			// date-only one.
			time.set(timestamp);
			jsObject.put("t", time.format3339(false));
		} catch (JSONException e) {
			// On failure the keys added so far are still returned.
			Logger.logError("error in converting location to json, e ="
					+ e.getMessage());
		}
		return jsObject;
	}

}
