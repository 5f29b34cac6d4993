package com.dorsavia.android.driver.testing;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.gcm.GcmRegistration;
import com.dorsavia.android.driver.model.DriverProfileData;

/** Test steps shared by the tests: waiting on the app's background work, and a signed-in driver. */
public final class Driver {

	private Driver() {
	}

	/** Runs the main looper until the condition holds (background tasks run on real threads), or fails. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** The device's GCM registration, through the app's own registration task. */
	public static void registerDevice(WebnetApplication app) {
		GcmRegistration.startRegistration(app);
		waitFor("GCM id", () -> GcmRegistration.getRegistrationId(app) != null);
	}

	/** Stores the stand-in's driver account (login, refresh token, pk) and signs it in. */
	public static DriverProfileData signIn(WebnetApplication app) {
		registerDevice(app);
		DriverProfileData profile = new DriverProfileData().setPk(StandIn.DRIVER_PK).setLogin(StandIn.LOGIN)
				.setRefreshToken(StandIn.REFRESH_TOKEN).setPin("NONE");
		profile.saveToDatabase();
		DriverStateManager manager = DriverStateManager.getInstance(app);
		manager.login(profile, ActiveBookingManager.getInstance(app));
		waitFor("sign-in", manager::isLoggedIn);
		return manager.getDriverProfile();
	}
}
