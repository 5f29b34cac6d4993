/*
 * Signs the test driver in with bkg-502 assigned on the server, opens the main activity and its
 * right menu, and checks the current and history lists. The lists are read through their adapters.
 * Tapping the current row must start the details screen for a result with request code 5. A
 * cancelled result that reports missing office settings must make the activity start the same
 * details again, asynchronously, so the test polls for that second start.
 */
package com.dorsavia.android.driver.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavia.android.driver.BookingDetailsActivity;
import com.dorsavia.android.driver.MainActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.AssignedBooking;
import com.dorsavia.android.driver.testing.Background;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.Phone;
import com.dorsavia.android.driver.testing.StandIn;
import com.ridehail.driver.R;

/**
 * The right menu lists the current and past bookings from the database; a tap opens the booking's
 * details, and opens them again once missing office settings were fetched.
 */
public class BookingListsTest extends AppTest {
	@ClassRule
	public static StandIn standIn = new StandIn();

	private final WebnetApplication app = WebnetApplication.getInstance();

	@Test
	public void currentAndPastBookingsAreListedAndATapOpensTheDetails() {
		Phone.ready();
		// The booking is assigned before sign-in, so sign-in fetches it as current. The completed
		// bkg-501 goes to the history list.
		AssignedBooking.assign(standIn, "bkg-502", "on_way_to_job");
		Driver.signIn(app);
		Background.settle();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.right_menu_drag_handle).performClick();
		ListView current = list(main, R.id.booking_list_current_container);
		// Rows show booking keys rather than pks: bkg-502 appears as CC-502.
		assertEquals("[CC-502]", keys(current));
		assertEquals("[CC-501]", keys(list(main, R.id.booking_list_history_container)));

		// A null view is enough for performItemClick, and the id passed is the adapter's own id
		// for row 0.
		current.performItemClick(null, 0, current.getAdapter().getItemId(0));
		ShadowActivity.IntentForResult details = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(5, details.requestCode);
		assertEquals(BookingDetailsActivity.class.getName(), details.intent.getComponent().getClassName());
		assertEquals("bkg-502", details.intent.getStringExtra("booking_id"));

		// the details lack the office's settings: once fetched, the list opens them again
		Intent missing = new Intent().putExtra("error", "office_settings_missing").putExtra("booking_id", "bkg-502");
		// Feeds the cancelled result back as if the details screen had closed with this error.
		shadowOf(main).receiveResult(details.intent, Activity.RESULT_CANCELED, missing);
		ShadowActivity.IntentForResult[] again = new ShadowActivity.IntentForResult[1];
		// The second start comes after asynchronous work, so the test polls; the one-slot array
		// lets the lambda hand the found intent out.
		Driver.waitFor("details again", () -> (again[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
		assertEquals(5, again[0].requestCode);
		assertEquals("bkg-502", again[0].intent.getStringExtra("booking_id"));
	}

	private static ListView list(MainActivity main, int container) {
		// Goes from the container fragment to the child fragment for the given list, then to its
		// list view.
		BookingListContainerFragment lists = (BookingListContainerFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.booking_list_container_fragment);
		return (ListView) lists.getChildFragmentManager().findFragmentById(container).getView().findViewById(R.id.list);
	}

	/** The booking keys the list's rows show. */
	private static String keys(ListView list) {
		// Builds "[CC-502]" for one row or "[A, B]" for two. getView with a null convert view
		// makes a fresh row to read, whether or not that row is on screen.
		StringBuilder keys = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView key = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.booking_key);
			keys.append(i == 0 ? "" : ", ").append(key.getText());
		}
		return "[" + keys + "]";
	}
}
