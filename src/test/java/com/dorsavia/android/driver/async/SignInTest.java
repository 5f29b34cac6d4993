package com.dorsavia.android.driver.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.gcm.GcmRegistration;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Background;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.StandIn;
import com.ridehail.driver.R;

public class SignInTest extends AppTest {
	@ClassRule
	public static StandIn standIn = new StandIn();

	/**
	 * An account as created (login, refresh token, no pk) signs in through the server sequence: the
	 * account row is kept with the server's pk and access token, the device is registered and the
	 * driver online; after a restart (new Application on the same files) the driver is still signed in.
	 */
	@Test
	public void signInKeepsTheAccountAndSurvivesARestart() throws Exception {
		WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
		DriverStateManager manager = signIn(app, StandIn.REFRESH_TOKEN);
		Driver.waitFor("sign-in", manager::isLoggedIn);
		DriverProfileData stored = DriverProfileData.load(manager.getDriverId());
		assertEquals(StandIn.DRIVER_PK, stored.getPk());
		assertEquals("Dana Driver", stored.getDisplayName());
		synchronized (standIn.server.state) {
			JsonObject driver = standIn.server.state.driverSnapshot(StandIn.DRIVER_PK);
			assertEquals(driver.get("access_token").getAsString(), stored.getAccessToken());
			assertEquals(GcmRegistration.getRegistrationId(app), driver.get("device").getAsString());
			assertTrue(driver.get("online").getAsBoolean());
		}

		restart(app);
		manager = DriverStateManager.getInstance(app);
		assertTrue(manager.isLoggedIn());
		assertEquals(StandIn.DRIVER_PK, manager.getDriverProfile().getPk());
	}

	/** A refused refresh token: the sign-in error toast, the driver stays signed out (the dead account is removed). */
	@Test
	public void refusedTokenShowsTheErrorAndStaysSignedOut() {
		WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
		DriverStateManager manager = signIn(app, "rt-revoked");
		Driver.waitFor("refusal", manager::isLoggedOut);
		String toast = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_body)).getText().toString();
		assertTrue(toast, toast.startsWith(app.getString(R.string.oauth_dialog_error_account_sign_in)));
		assertNull(manager.getDriverProfile());
		assertEquals(0, DriverProfileData.findAll().getCursor().getCount());
	}

	/** As a new process would: the singletons and the location helper unset, then the Application's onCreate on the same files. */
	private void restart(WebnetApplication app) throws Exception {
		Background.settle();
		forgetSingletons();
		Field helper = WebnetApplication.class.getDeclaredField("locationHelper");
		helper.setAccessible(true);
		helper.set(null, null);
		app.onCreate();
	}

	private static DriverStateManager signIn(WebnetApplication app, String refreshToken) {
		Driver.registerDevice(app);
		DriverProfileData account = new DriverProfileData().setLogin(StandIn.LOGIN).setRefreshToken(refreshToken).setPin("NONE");
		account.saveToDatabase();
		DriverStateManager manager = DriverStateManager.getInstance(app);
		assertTrue(manager.login(account, ActiveBookingManager.getInstance(app)));
		return manager;
	}
}
