package com.dorsavia.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.callbacks.BookingCallbacks;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.fragment.BookingActiveFragment;
import com.dorsavia.android.driver.fragment.PaymentSummaryFragment;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Bookings;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.StandIn;
import com.ridehail.driver.R;

/** The accepted booking is worked through its phases, from "on the way" to the payment summary. */
public class ActiveBookingTest extends AppTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	@Test
	public void bookingIsWorkedThroughItsPhases() {
		WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
		// an office whose drivers complete without trip details
		Bookings.noOverrides(standIn);
		Bookings.signIn(app, standIn);
		BookingDetailsActivity details = Bookings.accept(app, standIn, "bkg-502");

		// on the way: sent, and the main screen takes over
		MainActivity main = Bookings.onTheWay(app, details);
		assertEquals("on_way_to_job", Bookings.server(standIn, "bkg-502", "current_status"));
		assertTrue(details.isFinishing());
		ActiveBookingManager manager = ActiveBookingManager.getInstance(app);

		// arrived and passenger on board come from the office
		BookingCallbacks map = (BookingCallbacks) main.getSupportFragmentManager().findFragmentById(R.id.main_map_fragment);
		standIn.server.state.setArrived("bkg-502");
		Driver.waitFor("arrived shown", () -> map.getBooking() != null && map.getBooking().getPhase() == 30);
		standIn.server.state.setPassengerOnBoard("bkg-502");
		Driver.waitFor("passenger on board shown", () -> Bookings.panel(main) instanceof BookingActiveFragment);

		// extras saved with the passenger on board (one of two added removed) stay through drop and complete
		ExtrasActivity extras = ExtrasTest.open(app, main).get();
		ExtrasTest.add(extras, 0, null);
		ExtrasTest.add(extras, 0, null);
		extras.extrasListView.dismiss(0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		extras.findViewById(R.id.dialog_button_confirm).performClick();
		Driver.waitFor("extras saved", extras::isFinishing);
		assertEquals("20.8", Bookings.server(standIn, "bkg-502", "total_price"));
		View drop = Bookings.panel(main).getView().findViewById(R.id.button_drop);
		assertEquals(View.VISIBLE, drop.getVisibility());

		// drop is sent
		drop.performClick();
		Driver.waitFor("drop sent", () -> "drop".equals(Bookings.server(standIn, "bkg-502", "current_status")));
		Driver.waitFor("drop", () -> manager.getActivePhase() == 45);

		// complete is sent, and the panel moves on to the payment summary
		Bookings.panel(main).getView().findViewById(R.id.button_complete).performClick();
		Driver.waitFor("payment summary", () -> Bookings.panel(main) instanceof PaymentSummaryFragment);
		assertEquals("true", Bookings.server(standIn, "bkg-502", "confirmed_by_driver"));
		assertEquals(50, manager.getActivePhase());
		assertEquals(2, manager.getActiveBooking().getExtras().size());
		assertEquals("£20.80", Bookings.text(Bookings.panel(main).getView(), R.id.booking_amount));
		assertEquals("20.8", Bookings.server(standIn, "bkg-502", "total_price"));
	}
}
