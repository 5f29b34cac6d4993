/*
 * Builds BookingData from server-shaped JSON and checks how it formats fare, distance and
 * duration. It also checks which locales AppUtils counts as metric, and how the offer mode and
 * timeout are read from the nested param object. Each case is a small JSON fragment merged into a
 * fixed booking by booking().
 */
package com.dorsavia.android.driver.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import com.cylavik.util.AppUtils;
import com.dorsavia.android.driver.testing.AppTest;

/** The rules behind the fare, distance and duration a booking shows, the driver's distance unit, and the offer's param. */
public class FareAndUnitsTest extends AppTest {

	/**
	 * Taken per test, since JUnit makes a new instance for each; it is restored afterwards because
	 * the tests change the JVM-wide default locale.
	 */
	private final Locale before = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(before);
	}

	@Test
	public void fareIsTheTotalUnlessTheDriverOverridesIt() throws Exception {
		BookingData booking = booking("\"price\": 15.3, \"total_price\": 18.3, \"currency\": \"GBP\"");
		// The total, 18.3, wins over price, 15.3; a booking with neither shows ---.
		assertEquals("£18.30", booking.formatPrice(Locale.US));
		booking.setOverriddenPrice(20.0);
		assertEquals("£20.00", booking.formatPrice(Locale.US));
		assertEquals("---", booking("\"currency\": \"GBP\"").formatPrice(Locale.US));
	}

	@Test
	public void distanceIsInKilometresOrMilesAndDurationInWholeMinutes() throws Exception {
		BookingData booking = booking("\"distance\": {\"km\": 5.59}, \"duration\": {\"seconds\": 3590}");
		assertEquals("5.59 km", booking.formatDistance(Locale.US, true));
		// 5.59 km shows as 3.47 mi; the override of 2.0 is taken as km, giving 1.24 mi.
		assertEquals("3.47 mi", booking.formatDistance(Locale.US, false));
		booking.setOverriddenDistance(2.0);
		assertEquals("1.24 mi", booking.formatDistance(Locale.US, false));
		// Minutes are not cut off: 3590 s is 59.8 min, shown as 1h 0min, and 3690 s is 61.5 min,
		// shown as 1h 2min.
		assertEquals("1h 0min", booking.formatDuration());
		booking.setOverriddenDuration(3690);
		assertEquals("1h 2min", booking.formatDuration());

		for (Locale miles : new Locale[] { Locale.US, Locale.UK }) {
			Locale.setDefault(miles);
			assertFalse(miles.toString(), AppUtils.usesMetricUnits());
		}
		for (Locale km : new Locale[] { Locale.GERMANY, new Locale("en", "IE") }) {
			Locale.setDefault(km);
			assertTrue(km.toString(), AppUtils.usesMetricUnits());
		}
	}

	@Test
	public void offerModeAndTimeoutComeFromTheBookingsParam() throws Exception {
		BookingData offer = booking("\"param\": {\"mode\": \"timeout-accept\", \"timeout\": 45}");
		assertEquals(0, offer.getBookingMode());
		assertEquals(45, offer.getTimeout());
		BookingData auto = booking("\"param\": {\"mode\": \"auto-accept\", \"timeout\": 300}");
		// An auto-accept timeout of 300 comes back as 120. Without a param object, the top-level
		// mode and timeout are not used, giving 10 and 20.
		assertEquals(20, auto.getBookingMode());
		assertEquals(120, auto.getTimeout());
		BookingData plain = booking("\"mode\": \"timeout-accept\", \"timeout\": 45");
		assertEquals(10, plain.getBookingMode());
		assertEquals(20, plain.getTimeout());
	}

	/** A booking as the server sends it, with the given fields. */
	static BookingData booking(String fields) throws Exception {
		return new BookingData(new JSONObject("{\"pk\": \"bkg-1\", \"current_status\": \"confirmed\", \"pickup_time\": \"2024-05-02T08:30:00Z\","
				+ " \"pickup_location\": {\"address\": \"5 Park Lane\", \"postcode\": \"\", \"location\": {\"lat\": 51.5, \"lng\": -0.15}}, " + fields + "}"));
	}
}
