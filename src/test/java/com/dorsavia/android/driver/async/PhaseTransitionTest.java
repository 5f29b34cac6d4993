package com.dorsavia.android.driver.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.AssignedBooking;
import com.dorsavia.android.driver.testing.Bookings;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.Phone;
import com.dorsavia.android.driver.testing.StandIn;

/** The manager's phase table: which changes it makes and which it refuses (the ones that need no server call); completing the active booking. */
public class PhaseTransitionTest extends AppTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	@Test
	public void managerMakesOnlyTheChangesItsTableAllows() throws Exception {
		WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
		long driverId = Driver.signIn(app).getId();
		ActiveBookingManager manager = ActiveBookingManager.getInstance(app);
		JSONObject json = new JSONObject(standIn.server.state.bookingSnapshot("bkg-503").toString());
		int[][] allowed = { { 10, 15 }, { 40, 50 }, { 45, 50 }, { 45, 55 }, { 50, 110 }, { 20, 80 }, { 100, 81 } };
		for (int[] change : allowed) {
			assertEquals(change[0] + " -> " + change[1], change[1], change(manager, json, driverId, change[0], change[1]));
		}
		// refused (a request for the phase it has is ignored, and the next request still goes through)
		int[][] refused = { { 10, 20 }, { 30, 45 }, { 45, 45 }, { 15, 70 }, { 40, 75 }, { 30, 100 }, { 40, 60 }, { 40, 0 }, { 100, 50 } };
		for (int[] change : refused) {
			assertEquals(change[0] + " -> " + change[1], change[0], change(manager, json, driverId, change[0], change[1]));
		}
	}

	@Test
	public void completingTheActiveBookingWithoutItsStoredRowClearsIt() {
		WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
		Phone.ready();
		AssignedBooking.assign(standIn, "bkg-502", "on_way_to_job", "passenger_on_board");
		Driver.signIn(app);
		ActiveBookingManager manager = ActiveBookingManager.getInstance(app);
		Driver.waitFor("active booking", () -> manager.getActivePhase() == 40);
		BookingData active = manager.getActiveBooking();
		manager.removeBooking(active);
		manager.requestPhaseChange(active, 100, null);
		Driver.waitFor("phase change", () -> !manager.phaseUpdateInProgress);
		assertEquals("completed", Bookings.server(standIn, "bkg-502", "current_status"));
		assertNull(manager.getActiveBooking());
	}

	/** Stores the booking in the old phase, asks the manager for the new one, and returns the stored phase after. */
	static int change(ActiveBookingManager manager, JSONObject json, long driverId, int from, int to) {
		BookingData booking = new BookingData(json).setDriverId(driverId).setPhase(from, false);
		booking.saveToDatabase();
		manager.requestPhaseChange(BookingData.findBookingByKey(driverId, booking.getPk()), to, null);
		Driver.waitFor("phase change", () -> !manager.phaseUpdateInProgress);
		return BookingData.findBookingByKey(driverId, booking.getPk()).getPhase();
	}
}
