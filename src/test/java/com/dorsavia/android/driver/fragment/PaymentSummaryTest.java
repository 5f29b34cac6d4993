package com.dorsavia.android.driver.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.dorsavia.android.driver.BookingDetailsActivity;
import com.dorsavia.android.driver.MainActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Bookings;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.StandIn;
import com.ridehail.driver.R;

/** The payment summary completes the booking; a failed payment is told and shown on the booking. */
public class PaymentSummaryTest extends AppTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	@Test
	public void summaryCompletesTheBookingAndFailedPaymentIsTold() {
		WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
		// Must come before sign-in, because the app stores the office settings then; with
		// overrides off, complete leads straight to the summary that the next wait expects.
		Bookings.noOverrides(standIn);
		Bookings.signIn(app, standIn);
		MainActivity main = Bookings.onBoard(app, standIn, "bkg-502");
		Bookings.panel(main).getView().findViewById(R.id.button_complete).performClick();
		Driver.waitFor("payment summary", () -> Bookings.panel(main) instanceof PaymentSummaryFragment);
		View summary = Bookings.panel(main).getView();
		assertEquals("Account", Bookings.text(summary, R.id.booking_payment_method));
		assertEquals("Acme Ltd", Bookings.text(summary, R.id.booking_account_name));
		assertEquals("£18.30", Bookings.text(summary, R.id.booking_amount));

		// continue completes the booking
		summary.findViewById(R.id.button_continue).performClick();
		// Completion is checked on the server's copy of the booking, read under the state's lock.
		Driver.waitFor("completed", () -> "completed".equals(Bookings.server(standIn, "bkg-502", "current_status")));
		Driver.waitFor("panel closed", () -> Bookings.panel(main) == null);

		// a payment that failed on another booking is told, and its details show it
		standIn.server.state.offerBooking("bkg-503", StandIn.DRIVER_PK, 20, 30);
		// No tap is made here: the app takes this offer by itself, so the wait ends once the
		// server holds the driver on it.
		Driver.waitFor("auto-accepted", () -> StandIn.DRIVER_PK.equals(Bookings.server(standIn, "bkg-503", "driver_pk")));
		for (int phase : new int[] { 20, 40, 110 }) {
			standIn.server.state.setPhaseByOffice("bkg-503", phase);
		}
		// A one-slot array, so the lambda can hand out the dialog it found.
		Dialog[] told = new Dialog[1];
		Driver.waitFor("payment failed dialog", () -> (told[0] = Bookings.dialog(main.getString(R.string.booking_payment_failed))) != null);
		told[0].findViewById(R.id.dialog_button_ok).performClick();
		BookingDetailsActivity details = Robolectric.buildActivity(BookingDetailsActivity.class,
				Bookings.started(app, BookingDetailsActivity.class)).setup().get();
		assertEquals(View.VISIBLE, details.findViewById(R.id.payment_failed_indication).getVisibility());
		assertEquals(main.getString(R.string.booking_payment_failed), Bookings.text(details, R.id.payment_failed_indication));
	}
}
