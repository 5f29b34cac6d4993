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

import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.helper.LocationTrackingFusedHelper.Mode;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.AssignedBooking;
import com.dorsavia.android.driver.testing.Background;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.StandIn;
import com.google.gson.JsonObject;

/** The tracking mode follows the sign-in, the driver status and the active booking; an available driver who moves is uploaded again. */
public class TrackingModeTest extends AppTest {
	@ClassRule
	public static StandIn standIn = new StandIn();

	private final WebnetApplication app = WebnetApplication.getInstance();
	private final LocationTrackingFusedHelper helper = WebnetApplication.getLocationHelper();
	private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	@Test
	public void modeFollowsSignInStatusAndBooking() {
		assertEquals(Mode.OFF, helper.mode);
		Driver.signIn(app);
		expect(Mode.AVAILABLE, 30000);
		setStatus(2);
		expect(Mode.IDLE, 40000);
		fusedFixAloneIsTaken();
		setStatus(3);
		expect(Mode.IDLE, 40000);
		setStatus(4);
		expect(Mode.IDLE, 40000);
		setStatus(1);
		expect(Mode.AVAILABLE, 30000);
		movedDriverIsUploadedAgain();

		DriverStateManager.getInstance(app).logout(true);
		expect(Mode.OFF, -1);
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

		// with a booking an available driver is tracked accurately; a driver on a break is not
		AssignedBooking.assign(standIn, "bkg-502", "on_way_to_job");
		Driver.signIn(app);
		expect(Mode.ACCURATE, 1000);
		setStatus(2);
		expect(Mode.IDLE, 40000);
	}

	/** Available: a fix is uploaded on the alarm, and once the driver has moved past 25 m the next alarm uploads the new fix. */
	private void movedDriverIsUploadedAgain() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// fixes 31 s apart, 0.003 degrees of latitude (about 330 m)
		long elapsed = SystemClock.elapsedRealtimeNanos();
		for (double latitude : new double[] { 51.503, 51.506 }) {
			elapsed += 31000000000L;
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(latitude);
			fix.setLongitude(-0.15);
			fix.setAccuracy(5);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(elapsed);
			shadowOf(locationManager).simulateLocation(fix);
			ShadowLooper.idleMainLooper();
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			Driver.waitFor("upload of " + latitude, () -> {
				JsonObject location = standIn.server.state.driverSnapshot(StandIn.DRIVER_PK).getAsJsonObject("last_location");
				return location != null && location.has("latitude") && location.get("latitude").getAsDouble() == latitude;
			});
			Background.settle();
		}
	}

	/** Idle asks only the network provider; a GPS fix still comes by the fused provider, also after an upload without one. */
	private void fusedFixAloneIsTaken() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.49);
		fix.setLongitude(-0.14);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		assertEquals(51.49, helper.getLocationFix().getLocation().getLatitude(), 1e-9);
	}

	private void setStatus(int status) {
		DriverStateManager.getInstance(app).setDriverStatus(status, false);
		Driver.waitFor("status " + status, () -> DriverStateManager.getInstance(app).getDriverStatus() == status);
	}

	/** Waits for the mode, then checks the interval the network provider was asked for. */
	private void expect(Mode mode, long networkInterval) {
		Driver.waitFor(mode.name(), () -> helper.mode == mode);
		if (networkInterval > 0) {
			assertEquals(networkInterval, shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
		}
	}
}
