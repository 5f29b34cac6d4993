package com.dorsavia.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Bookings;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.StandIn;
import com.ridehail.driver.R;

/** An offer pushed by the office is shown, answered from the screen, and answered by the app itself. */
public class BookingOfferTest extends AppTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	@Test
	public void offerIsShownAndAnswered() {
		WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
		Bookings.signIn(app, standIn);

		// the screen shows the offer, its office and the countdown the push asked for
		BookingOfferActivity offer = Bookings.offer(app, standIn, "bkg-502", 10, 30);
		assertEquals("5 Park Lane", Bookings.text(offer, R.id.pickup_address));
		assertEquals("W1K 1AA", Bookings.text(offer, R.id.pickup_zip));
		assertEquals("Central Cabs", Bookings.text(offer, R.id.caboffice_name));
		assertEquals("£18.30", Bookings.text(offer, R.id.price));
		assertEquals("29 s left", Bookings.text(offer, R.id.text_seconds_left));

		// a second offer while one is shown is declined
		standIn.server.state.offerBooking("bkg-503", StandIn.DRIVER_PK, 10, 30);
		Driver.waitFor("second offer declined", () -> Bookings.server(standIn, "bkg-503", "offer_log").endsWith("decline user-decline 0"));

		// Decline reaches the server and closes the screen
		Bookings.tap(offer.findViewById(R.id.button_cancel));
		Driver.waitFor("declined", () -> Bookings.server(standIn, "bkg-502", "offer_log").startsWith(StandIn.DRIVER_PK + " decline user-decline"));
		Driver.waitFor("offer closed", offer::isFinishing);

		// Accept reaches the server and opens the booking's details
		Bookings.accept(app, standIn, "bkg-502");
		assertEquals("confirmed", Bookings.server(standIn, "bkg-502", "current_status"));
		assertEquals(StandIn.DRIVER_PK, Bookings.server(standIn, "bkg-502", "driver_pk"));

		// an auto-accept offer is accepted without the screen
		standIn.server.state.offerBooking("bkg-503", StandIn.DRIVER_PK, 20, 30);
		Driver.waitFor("auto-accepted", () -> StandIn.DRIVER_PK.equals(Bookings.server(standIn, "bkg-503", "driver_pk")));
		assertTrue(Bookings.server(standIn, "bkg-503", "offer_log").endsWith("accept auto-accept 0"));
		Driver.waitFor("kept as accepted", () -> BookingData.findBookingByKey(DriverStateManager.getInstance(app).getDriverId(), "bkg-503").getPhase() == 15);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
