/*
 * Tests the calls the app makes in answer to what the server sends: a ping, a location request and
 * a pushed message. Each test first has the server state send one of these to the test driver. It
 * then makes the matching DriverApi call and checks what the state recorded, reading the state
 * only while holding its lock. A new access token is fetched before each test.
 */
package com.dorsavia.android.driver.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.PongData;
import com.dorsavia.android.driver.testing.ApiSession;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.StandIn;
import com.google.gson.JsonObject;
import com.ridehail.standin.DispatchState;

/** The calls that answer the server's side channel: pong, location upload, push confirm and count. */
public class DriverApiPushTest extends AppTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	private final WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
	private final DriverApi api = DriverApi.getInstance(app);
	/**
	 * This is the same object the class rule's server holds, and the tests lock on it before each
	 * read or change.
	 */
	private final DispatchState state = standIn.server.state;
	private String token;

	@Before
	public void signIn() throws Exception {
		token = ApiSession.accessToken(app);
	}

	@Test
	public void pongAnswersThePing() {
		String ping;
		synchronized (state) {
			// The returned ping id must come back in the PongData for the pong to be recorded
			// under it in pongs.
			ping = state.sendPing(StandIn.DRIVER_PK);
		}

		assertTrue(api.sendPong(token, new PongData("ok", ping)).isSuccess());
		synchronized (state) {
			assertTrue(state.pongs.containsKey(ping));
		}
	}

	@Test
	public void locationUploadAnswersTheRequest() throws Exception {
		String url;
		synchronized (state) {
			// The returned URL is where the upload is sent, and the state records each upload
			// under its URL.
			url = state.requestLocation(StandIn.DRIVER_PK);
		}
		// The payload has two tracking points, which the server counts as track_points 2, and its
		// top-level latitude becomes last_location.
		JSONObject payload = new JSONObject("{\"timestamp\":1714638600000,\"latitude\":51.5074,\"longitude\":-0.153,"
				+ "\"accuracy\":8,\"tracking_data\":{\"location_points\":[{\"latitude\":51.507},{\"latitude\":51.5074}]}}");

		assertTrue(api.updateLocation(token, payload, url).isSuccess());
		synchronized (state) {
			JsonObject driver = state.driverSnapshot(StandIn.DRIVER_PK);
			// An exact comparison with delta 0: the coordinate must arrive unchanged.
			assertEquals(51.5074, driver.getAsJsonObject("last_location").get("latitude").getAsDouble(), 0);
			assertEquals(2, driver.get("track_points").getAsInt());
			assertEquals(-0.153, state.locationRequests.get(url).getAsJsonObject().get("longitude").getAsDouble(), 0);
		}
	}

	@Test
	public void pushConfirmAndCountAreRecorded() {
		JsonObject push;
		synchronized (state) {
			// The returned object is read again after the confirm call, so the state must update
			// it in place for the check below to pass.
			push = state.sendMessage("off-1", StandIn.DRIVER_PK, "Call the office", null);
		}

		assertTrue(api.confirmNotification(token, "message", "Call the office", "ok", StandIn.DRIVER_PK).isSuccess());
		assertTrue(api.countPushMessage(token, StandIn.DRIVER_PK, "message", "Call the office", StandIn.DRIVER_PK).isSuccess());
		synchronized (state) {
			assertEquals("ok", push.get("confirmed").getAsString());
			// Counts are kept per push type, here "message"; one count call gives 1.
			assertEquals(Integer.valueOf(1), state.pushCounts.get("message"));
		}
	}
}
