/*
 * Checks that the app follows the office's pushes about the driver's own bookings. It finds the
 * stored booking by its server key under the signed-in driver's id. First a change to an accepted
 * booking is shown on its details screen. Then completion and cancellation by the office arrive
 * while an editor is open. Each closes the editor, switches the booking panel to the office notice
 * and leaves a set phase in the stored row.
 */
package com.dorsavia.android.driver.async;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.dorsavia.android.driver.BookingDetailsActivity;
import com.dorsavia.android.driver.ExtrasActivity;
import com.dorsavia.android.driver.MainActivity;
import com.dorsavia.android.driver.TripDetailsDialogActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.fragment.CabOfficeCompletedFragment;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Bookings;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.StandIn;
import com.ridehail.driver.R;

/** The office changes, cancels and completes the driver's bookings; the app follows by the booking's server pk. */
public class OfficeBookingPushTest extends AppTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	@Test
	public void officeChangesCancelsAndCompletesBookings() {
		WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
		Bookings.signIn(app, standIn);
		// Needed to look up the stored bookings by key below.
		long driverId = DriverStateManager.getInstance(app).getDriverId();

		// a booking changed by the office is fetched again and shown
		BookingDetailsActivity details = Bookings.accept(app, standIn, "bkg-502");
		Bookings.officeChanges(standIn, "bkg-502", "extra_instructions", "Gate code 1234");
		// The changed booking is fetched again in the background, so the test waits for the new
		// text.
		Driver.waitFor("change shown", () -> "Gate code 1234".equals(Bookings.text(details, R.id.extra_info)));
		assertEquals(View.VISIBLE, details.findViewById(R.id.booking_updated_container).getVisibility());

		// completed by the office while the trip details are open: the dialog closes, the panel tells it
		MainActivity main = Bookings.onBoard(app, standIn, "bkg-502", details);
		Bookings.panel(main).getView().findViewById(R.id.button_complete).performClick();
		TripDetailsDialogActivity trip = Robolectric.buildActivity(TripDetailsDialogActivity.class,
				Bookings.started(app, TripDetailsDialogActivity.class)).setup().get();
		// The server completes the booking itself, so the app hears of it only by push.
		standIn.server.state.completeBooking("bkg-502");
		// The open dialog must close by itself.
		Driver.waitFor("trip details closed", trip::isFinishing);
		Driver.waitFor("office notice", () -> Bookings.panel(main) instanceof CabOfficeCompletedFragment);
		assertEquals("Central Cabs", Bookings.text(Bookings.panel(main).getView(), R.id.cab_office_name));
		// An office completion leaves phase 81; the office cancellation below leaves 80.
		assertEquals(81, BookingData.findBookingByKey(driverId, "bkg-502").getPhase());
		Bookings.panel(main).getView().findViewById(R.id.button_ok).performClick();
		// Dismissing the notice hides the booking panel's container.
		assertEquals(View.GONE, main.getSupportFragmentManager().findFragmentById(R.id.booking_managing_fragment).getView().getVisibility());

		// cancelled by the office while the extras are edited: the editor closes, the panel tells it
		MainActivity next = Bookings.onBoard(app, standIn, "bkg-503");
		Bookings.panel(next).getView().findViewById(R.id.button_extras).performClick();
		// The editor is built from the intent the Extras button started.
		ExtrasActivity extras = Robolectric.buildActivity(ExtrasActivity.class, Bookings.started(app, ExtrasActivity.class)).setup().get();
		standIn.server.state.cancelBooking("bkg-503");
		Driver.waitFor("editor closed", extras::isFinishing);
		Driver.waitFor("office notice", () -> Bookings.panel(next) instanceof CabOfficeCompletedFragment);
		assertEquals(80, BookingData.findBookingByKey(driverId, "bkg-503").getPhase());
	}
}
