/*
 * Checks that, with an active booking, the location helper buffers GPS fixes and uploads them on
 * its alarm, tagged with the booking's pk. The booking is assigned on the server before sign-in,
 * so the app restores it and switches the helper to accurate tracking. The test then fires the
 * alarm by hand, feeds three fixes, and compares the server's driver snapshot with the helper's
 * buffer and fused fix.
 */
package com.dorsavia.android.driver.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.helper.LocationTrackingFusedHelper.Mode;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.AssignedBooking;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.StandIn;
import com.google.gson.JsonObject;

/**
 * During a booking the fixes (platform and fused) are buffered and uploaded on the 30 s alarm with
 * the booking's pk.
 */
public class LocationTrackingTest extends AppTest {
	@ClassRule
	public static StandIn standIn = new StandIn();

	@Test
	public void fixesOfABookingAreUploadedWithItsPk() {
		WebnetApplication app = WebnetApplication.getInstance();
		LocationTrackingFusedHelper helper = WebnetApplication.getLocationHelper();
		AssignedBooking.assign(standIn, "bkg-502", "on_way_to_job");
		Driver.signIn(app);
		Driver.waitFor("accurate tracking", () -> helper.mode == Mode.ACCURATE);

		// the first alarm fires at once, before any fix
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// trackPoints tells an upload with no points apart from no upload at all: 0 against -1.
		Driver.waitFor("first upload", () -> trackPoints() == 0);

		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		long now = System.currentTimeMillis();
		// Fixes lie 1 s apart in both wall and elapsed time, at latitudes 51.500, 51.501 and
		// 51.502; the last one is what the fused fix and the upload must show.
		for (int i = 0; i < 3; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(51.5000 + i * 0.001);
			fix.setLongitude(-0.1500);
			fix.setAccuracy(5);
			fix.setTime(now + i * 1000);
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + i * 1000000000L);
			shadowOf(locationManager).simulateLocation(fix);
			// Each fix is delivered on the main looper before the next one is simulated.
			ShadowLooper.idleMainLooper();
		}
		int buffered = helper.trackingBuffer.getCount();
		// At least two of the three fixes must be kept, not necessarily all three.
		assertTrue("buffered " + buffered, buffered >= 2);
		assertEquals(51.502, helper.fusedLocation.getLocation().getLatitude(), 1e-9);

		long next = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		// The alarm is rescheduled on a 30 s interval, and time spent since it was set can only
		// shorten it, so the window is 25 to 30 s.
		assertTrue("next upload in " + next, next > 25000 && next <= 30000);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Driver.waitFor("upload of the track", () -> trackPoints() == buffered);
		JsonObject location = standIn.server.state.driverSnapshot(StandIn.DRIVER_PK).getAsJsonObject("last_location");
		assertEquals("bkg-502", location.getAsJsonObject("tracking_data").get("booking_pk").getAsString());
		assertEquals(51.502, location.get("latitude").getAsDouble(), 1e-9);
		// The buffer must empty once the server has taken the points.
		Driver.waitFor("sent points dropped", () -> helper.trackingBuffer.getCount() == 0);
	}

	private static int trackPoints() {
		JsonObject driver = standIn.server.state.driverSnapshot(StandIn.DRIVER_PK);
		// Returns -1 while the snapshot has no track_points, that is, before any upload.
		return driver.has("track_points") ? driver.get("track_points").getAsInt() : -1;
	}
}
