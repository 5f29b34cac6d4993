package com.dorsavia.android.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Bookings;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.StandIn;
import com.ridehail.driver.R;

/** A booking is deallocated or cancelled by the driver with a reason picked from its list. */
public class CancelReasonTest extends AppTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	@Test
	public void reasonIsSentWithTheDeallocationOrCancellation() {
		WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
		Bookings.signIn(app, standIn);

		// an accepted booking is deallocated: the second deallocation reason goes as 75 with its id
		BookingDetailsActivity details = Bookings.accept(app, standIn, "bkg-502");
		pick(app, details, R.id.button_deallocate, BookingDeallocateReasonActivity.class, "Stuck in traffic");
		Driver.waitFor("deallocated", () -> "deallocated".equals(Bookings.server(standIn, "bkg-502", "current_status")));
		assertEquals("1", Bookings.server(standIn, "bkg-502", "reason_id"));
		assertEquals(null, Bookings.server(standIn, "bkg-502", "driver_pk"));

		// a booking whose driver has arrived is cancelled: the first cancel reason goes as 70 with its id
		Bookings.onTheWay(app, Bookings.accept(app, standIn, "bkg-503"));
		ActiveBookingManager manager = ActiveBookingManager.getInstance(app);
		standIn.server.state.setArrived("bkg-503");
		Driver.waitFor("arrived", () -> manager.getActivePhase() == 30);
		details = Robolectric.buildActivity(BookingDetailsActivity.class,
				new Intent(app, BookingDetailsActivity.class).putExtra("booking_id", "bkg-503")).setup().get();
		pick(app, details, R.id.button_cancel, BookingActiveCancelReasonActivity.class, "Passenger did not show up");
		Driver.waitFor("cancelled", () -> "rejected".equals(Bookings.server(standIn, "bkg-503", "current_status")));
		assertEquals("0", Bookings.server(standIn, "bkg-503", "reason_id"));
		Driver.waitFor("no active booking", () -> !manager.hasActiveBooking());
	}

	/** Taps the details' button, picks the reason on the list it opens, and hands the answer back. */
	static void pick(WebnetApplication app, BookingDetailsActivity details, int button, Class<? extends Activity> list, String reason) {
		View action = details.findViewById(button);
		assertEquals(View.VISIBLE, action.getVisibility());
		action.performClick();
		Intent intent = Bookings.started(app, list);
		Activity reasons = Robolectric.buildActivity(list, intent).setup().get();
		ListView rows = (ListView) reasons.findViewById(R.id.list);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (reason.equals(Bookings.text(rows.getChildAt(i), R.id.label))) {
				rows.getChildAt(i).performClick();
			}
		}
		assertEquals(Activity.RESULT_OK, shadowOf(reasons).getResultCode());
		shadowOf(details).receiveResult(intent, Activity.RESULT_OK, shadowOf(reasons).getResultIntent());
	}
}
