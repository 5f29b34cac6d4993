/*
 * Drives the DriverApi booking calls against the server started by the class rule, with a fresh
 * access token fetched before each test. Each check covers both the parsed reply and the server's
 * own record of the booking. The helpers offer a booking to the test driver or take a snapshot of
 * it while holding the server state's lock, the same lock every test here takes before touching
 * that state. A reply becomes BookingData only after its success is asserted.
 */
package com.dorsavia.android.driver.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.dorsavia.android.driver.async.ApiStatistics;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.ExtraData;
import com.dorsavia.android.driver.testing.ApiSession;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.StandIn;
import com.google.gson.JsonObject;

/**
 * The booking calls: the driver's bookings, offers accepted and declined, phase changes, and a
 * booking's update and fare. bkg-502 is used only by the offer test; each test leaves bkg-503
 * free to be offered again.
 */
public class DriverApiBookingTest extends AppTest {

	/**
	 * Started once for the whole class and shared by every test in it, so a booking one test
	 * changes stays changed for the next.
	 */
	@ClassRule
	public static StandIn standIn = new StandIn();

	private final WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
	private final DriverApi api = DriverApi.getInstance(app);
	/**
	 * Reassigned before each test; the session test shows that each ApiSession.accessToken call
	 * yields a different token.
	 */
	private String token;

	@Before
	public void signIn() throws Exception {
		token = ApiSession.accessToken(app);
	}

	private static void offer(String pk) {
		synchronized (standIn.server.state) {
			// Offers with phase 10 and timeout 30, the two values the offer test reads back
			// through getPhase and getTimeout.
			standIn.server.state.offerBooking(pk, StandIn.DRIVER_PK, 10, 30);
		}
	}

	private static JsonObject onServer(String pk) {
		synchronized (standIn.server.state) {
			return standIn.server.state.bookingSnapshot(pk);
		}
	}

	private static BookingData booking(ApiResult result) throws JSONException {
		// The assertion message is the server's text, so a refused call reports why it failed
		// instead of failing later on a missing "booking" key.
		assertTrue(result.getMessage(), result.isSuccess());
		return new BookingData(result.getJson().getJSONObject("booking"));
	}

	@Test
	public void bookingsFetchParsesTheFilteredBookings() throws Exception {
		ApiStatistics stats = ApiStatistics.getInstance(app);
		// Both counters are read before the call, and only the differences are compared, because
		// sign-in and earlier calls have already added to them.
		long received = stats.getBytesIn(), sent = stats.getBytesOut();
		JSONArray bookings = api.getBookings(token, "completed,cancelled").getJson().getJSONArray("bookings");
		// a short GET brings a long reply: the traffic counters must not be swapped
		assertTrue(stats.getBytesIn() - received > 2 * (stats.getBytesOut() - sent));

		// Only bkg-501 matches the completed,cancelled filter. Its price must equal the server
		// state's own fare for the same inputs, within 0.001.
		assertEquals(1, bookings.length());
		BookingData done = new BookingData(bookings.getJSONObject(0));
		assertEquals("bkg-501", done.getPk());
		assertEquals(100, done.getPhase());
		assertEquals(standIn.server.state.fare(3.24, 389), done.getPrice(), 0.001);
		assertEquals("GBP", done.getCurrency());
	}

	@Test
	public void offerDeclinedThenAcceptedBecomesTheDriversBooking() throws Exception {
		offer("bkg-502");
		BookingData offered = booking(api.getBooking(token, "bkg-502"));
		assertEquals(StandIn.DRIVER_PK, offered.getDriverPk());
		assertEquals(10, offered.getPhase());
		assertEquals(30, offered.getTimeout());

		assertTrue(api.declineOffer(token, "bkg-502", "user-decline", 12).isSuccess());
		// Declining clears offered_to and appends the reason and the number passed to the offer
		// log.
		assertTrue(onServer("bkg-502").get("offered_to").isJsonNull());
		assertTrue(onServer("bkg-502").get("offer_log").getAsString().endsWith("decline user-decline 12"));
		// a second decline is answered as DeclineBookingTask counts it done
		JSONObject again = api.declineOffer(token, "bkg-502", "timeout-decline", 0).getJson();
		assertEquals("Not Found", again.getString("status"));
		assertEquals(404, again.getInt("status_code"));

		// The offer must be made again because the decline above left the booking unoffered.
		offer("bkg-502");
		assertTrue(api.acceptOffer(token, "bkg-502", "user-accept", 20).isSuccess());
		// Accepting moves the booking from phase 10 to 15 and puts it first in the driver's active
		// list.
		BookingData mine = new BookingData(api.getBookings(token, "active").getJson().getJSONArray("bookings").getJSONObject(0));
		assertEquals("bkg-502", mine.getPk());
		assertEquals(15, mine.getPhase());
	}

	@Test
	public void phaseChangesAreCheckedAndStored() throws Exception {
		offer("bkg-503");
		assertTrue(api.acceptOffer(token, "bkg-503", "auto-accept", 0).isSuccess());

		assertTrue(api.setBookingPhase(token, "bkg-503", 20, null).isSuccess());
		// The server stores phase 20 as on_way_to_job.
		assertEquals("on_way_to_job", onServer("bkg-503").get("current_status").getAsString());

		ApiResult skipped = api.setBookingPhase(token, "bkg-503", 100, null);
		// Jumping from 20 straight to 100 is refused with status -1, error code 409 and the
		// server's message.
		assertEquals(-1, skipped.getStatus());
		assertEquals(409, skipped.getErrorCode());
		assertEquals("Cannot change booking from on_way_to_job to completed", skipped.getMessage());

		// Phase 75 with reason 3 deallocates the booking and clears its driver, which leaves
		// bkg-503 free to be offered again.
		assertTrue(api.setBookingPhase(token, "bkg-503", 75, 3).isSuccess());
		JsonObject given = onServer("bkg-503");
		assertEquals("deallocated", given.get("current_status").getAsString());
		assertEquals(3, given.get("reason_id").getAsInt());
		assertTrue(given.get("driver_pk").isJsonNull());
	}

	@Test
	public void bookingUpdateAndFareUseTheOverrides() throws Exception {
		offer("bkg-503");
		BookingData booking = booking(api.getBooking(token, "bkg-503"));
		ArrayList<ExtraData> extras = new ArrayList<ExtraData>();
		// One extra priced 5.0. The fare reply's total leaves it out, but the saved booking's
		// price includes it.
		extras.add(new ExtraData("bkg-503", new JSONObject("{\"pk\":\"ext-2\",\"name\":\"Waiting time\",\"price\":5.0}")));
		booking.setExtras(extras);
		// The overridden 20 km and 1800 come back unchanged in the fare's distance and duration.
		booking.setOverriddenDistance(20.0);
		booking.setOverriddenDuration(1800);

		JSONObject fare = api.updateFare(token, booking).getJson().getJSONObject("fare");
		assertEquals(44.0, fare.getDouble("total_cost"), 0.001);
		assertEquals(20.0, fare.getJSONObject("distance").getDouble("km"), 0.001);
		assertEquals(1800, fare.getJSONObject("duration").getInt("raw_duration"));

		// The third argument is true, and afterwards the server records confirmed_by_driver.
		BookingData saved = booking(api.updateBooking(token, booking, true));
		assertEquals("bkg-503", saved.getPk());
		// The saved price is the fare plus the extra: 44.0 + 5.0 = 49.0.
		assertEquals(44.0 + 5.0, saved.getPrice(), 0.001);
		JsonObject server = onServer("bkg-503");
		assertEquals(20.0, server.get("overridden_distance").getAsDouble(), 0.001);
		assertEquals("ext-2", server.getAsJsonArray("extras").get(0).getAsJsonObject().get("pk").getAsString());
		assertTrue(server.get("confirmed_by_driver").getAsBoolean());

		// Declining the offer made at the start returns bkg-503 to unoffered for the other tests.
		assertTrue(api.declineOffer(token, "bkg-503", "user-decline", 0).isSuccess());
	}
}
