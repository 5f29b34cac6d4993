/*
 * Checks that BookingDetailsActivity shows an accepted booking's fields as formatted text, then
 * reopens it for the same booking once it is active. Bookings.signIn and Bookings.accept get the
 * screen for "bkg-502"; Bookings.onTheWay makes it the active booking. The second screen is built
 * from an intent with only the booking id, the way the booking list opens it.
 */
package com.dorsavia.android.driver;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Bookings;
import com.dorsavia.android.driver.testing.StandIn;
import com.ridehail.driver.R;

/** The booking's details, for an accepted booking and again for the active one. */
public class BookingDetailsTest extends AppTest {

	/**
	 * Applied once around the class's tests, so they share one StandIn.
	 */
	@ClassRule
	public static StandIn standIn = new StandIn();

	@Test
	public void detailsShowTheBooking() {
		WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
		Bookings.signIn(app, standIn);
		BookingDetailsActivity details = Bookings.accept(app, standIn, "bkg-502");
		// Values arrive already formatted, such as the key prefix, distance with its unit and the
		// currency price.
		assertEquals("Booking #CC-502", Bookings.text(details, R.id.booking_key));
		assertEquals("5 Park Lane", Bookings.text(details, R.id.pickup_address));
		assertEquals("1 Canal Walk", Bookings.text(details, R.id.dropoff_address));
		assertEquals("3.47 mi", Bookings.text(details, R.id.distance));
		assertEquals("Alex Guest", Bookings.text(details, R.id.fullname));
		assertEquals("Ring at the gate", Bookings.text(details, R.id.extra_info));
		assertEquals("Child seat:", Bookings.text(details, R.id.extras_name_list));
		assertEquals("Account", Bookings.text(details, R.id.payment_method));
		assertEquals("£18.30", Bookings.text(details, R.id.price));
		// On the way is offered while the booking is only accepted.
		assertEquals(View.VISIBLE, details.findViewById(R.id.button_on_the_way).getVisibility());

		// the active booking's details (as opened from the booking list) list each via point once
		Bookings.onTheWay(app, details);
		// Built from a "booking_id" extra alone, so the details must be loaded by id.
		details = Robolectric.buildActivity(BookingDetailsActivity.class,
				new Intent(app, BookingDetailsActivity.class).putExtra("booking_id", "bkg-502")).setup().get();
		// Via points are collapsed until their container is clicked.
		details.findViewById(R.id.via_points_main_container).performClick();
		assertEquals("Via points (1), tap to hide", Bookings.text(details, R.id.via_points_label));
		ViewGroup via = (ViewGroup) details.findViewById(R.id.via_points_container);
		// One child means the point is listed once, not repeated after the booking became active.
		assertEquals(1, via.getChildCount());
		assertEquals("1. 22 Baker Street", Bookings.text(via.getChildAt(0), R.id.via_point));
	}
}
