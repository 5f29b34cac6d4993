/*
 * Takes the test driver through the office calls against the server from the class rule: a search
 * by text, then the details of a second office, then joining and leaving it. After each step it
 * checks the stage the server stores for the driver. Every step depends on the server state the
 * step before left behind, so they stay together in one test, in this order.
 */
package com.dorsavia.android.driver.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.testing.ApiSession;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.StandIn;

/** The office calls: search, details, and the driver's side of joining and leaving. */
public class DriverApiOfficeTest extends AppTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	/**
	 * Reads the driver's stage for that office from a server snapshot, under the state's lock.
	 */
	private static String stageOnServer(String officePk) {
		synchronized (standIn.server.state) {
			return standIn.server.state.driverSnapshot(StandIn.DRIVER_PK).getAsJsonObject("office_stages").get(officePk).getAsString();
		}
	}

	@Test
	public void searchDetailsAndJoinLeave() throws Exception {
		WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
		DriverApi api = DriverApi.getInstance(app);
		String token = ApiSession.accessToken(app);

		JSONArray found = api.searchOffices(token, "cabs").getJson().getJSONArray("offices");
		assertEquals(1, found.length());
		assertEquals("Central Cabs", new OfficeData(found.getJSONObject(0)).getName());

		OfficeData harbour = new OfficeData(api.getOffice(token, "off-2").getJson().getJSONObject("office"));
		// This office reports driver stage 4, and its settings hide customer contacts.
		assertEquals(Integer.valueOf(4), harbour.getDriverStage());
		assertTrue(harbour.getSettings().isHideCustomerContacts());

		// Accepting the office's request sets the stage to joined; after leaving, a new request
		// sets it to joining.
		assertTrue(api.acceptOfficeRequest(token, harbour).isSuccess());
		assertEquals("joined", stageOnServer("off-2"));
		assertTrue(api.leaveOffice(token, harbour).isSuccess());
		assertTrue(api.requestOffice(token, harbour).isSuccess());
		assertEquals("joining", stageOnServer("off-2"));
		// Leaving is refused while the stage is joining: status -1 and a message that names the
		// office and the stage. Cancelling the request then resets the stage to none.
		ApiResult refused = api.leaveOffice(token, harbour);
		assertEquals(-1, refused.getStatus());
		assertEquals("Cannot leave: your stage with Harbour Taxis is joining", refused.getMessage());
		assertTrue(api.cancelOfficeRequest(token, harbour).isSuccess());
		assertEquals("none", stageOnServer("off-2"));
	}
}
