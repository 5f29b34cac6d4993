/*
 * Checks the driver's session calls against the server from the class rule: the sign-in helper's
 * full sequence, a status change, and how refused tokens reach the caller. After sign-in the test
 * compares the server's record of the driver with the local database. This shows that the profile,
 * the vehicles and the offices the server sent were stored.
 */
package com.dorsavia.android.driver.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.database.DbCursor;
import com.dorsavia.android.driver.gcm.GcmRegistration;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.model.VehicleData;
import com.dorsavia.android.driver.testing.ApiSession;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.StandIn;
import com.google.gson.JsonObject;

/** The driver's session calls: the sign-in sequence, a status change, and refused tokens. */
public class DriverApiSessionTest extends AppTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	private final WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();

	/**
	 * Snapshot of the test driver taken under the state's lock.
	 */
	private JsonObject driverOnServer() {
		synchronized (standIn.server.state) {
			return standIn.server.state.driverSnapshot(StandIn.DRIVER_PK);
		}
	}

	@Test
	public void signInSequenceStoresWhatTheServerSent() {
		DriverProfileData profile = Driver.signIn(app);

		JsonObject driver = driverOnServer();
		// The profile stores the token the server issued, and the server marks the driver online
		// with this device's registration id.
		assertEquals(driver.get("access_token").getAsString(), profile.getAccessToken());
		assertTrue(driver.get("online").getAsBoolean());
		assertEquals(GcmRegistration.getRegistrationId(app), driver.get("device").getAsString());
		assertEquals("dana.driver@example.com", profile.getEmail());
		assertEquals(60, profile.getEffectiveTrackingInterval());
		// The cursor is closed as soon as it has been counted. Two vehicles were stored for this
		// driver.
		DbCursor vehicles = VehicleData.findDriverVehicles(profile.getId());
		assertEquals(2, vehicles.getCursor().getCount());
		vehicles.close();
		// Of the two offices, only off-1 is stored for this driver, so looking up off-2 returns
		// null.
		assertEquals("Central Cabs", OfficeData.findByDriverAndPk(profile.getId(), "off-1").getName());
		assertNull(OfficeData.findByDriverAndPk(profile.getId(), "off-2"));
	}

	@Test
	public void statusChangeIsStored() throws Exception {
		// Sends status 2 with a fresh token; the server stores it as the driver's status.
		ApiResult result = DriverApi.getInstance(app).switchDriverStatus(ApiSession.accessToken(app), 2);

		assertTrue(result.isSuccess());
		assertEquals(2, driverOnServer().get("status").getAsInt());
	}

	@Test
	public void refusedTokensComeBackAs401() throws Exception {
		DriverApi api = DriverApi.getInstance(app);
		String old = ApiSession.accessToken(app);
		// The second accessToken call issues a different token, and after it the first token is
		// refused.
		assertNotEquals(old, ApiSession.accessToken(app));

		ApiResult refused = api.getDriverProfile(old);
		// The refusal comes back as status -1, error code 401 and the server's message.
		assertEquals(-1, refused.getStatus());
		assertEquals(401, refused.getErrorCode());
		assertEquals("Invalid or expired access token", refused.getMessage());

		// postForm turns "error":"access_denied" into 401, on which LoginTask removes the account
		ApiResult denied = api.refreshSession(new DriverProfileData().setRefreshToken("rt-revoked"));
		// The refresh is refused in the same form, status -1 with code 401, though it goes through
		// postForm rather than a token call.
		assertEquals(-1, denied.getStatus());
		assertEquals(401, denied.getErrorCode());
	}
}
