/*
 * Drives the trip-details screen opened by Complete on the booking panel, for a booking with the
 * passenger on board. Each override is sent to the server, which prices it: the duration picked,
 * then a distance typed in miles. The server's fare is then read back into the price field. A
 * price typed by the driver is confirmed in a dialog and completes the booking. open is shared
 * with other tests that need the screen.
 */
package com.dorsavia.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Bookings;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.StandIn;
import com.ridehail.driver.R;

/** Trip details at completion: distance in the driver's unit, duration, price override; the server's fare comes back. */
public class TripDetailsTest extends AppTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	@Test
	public void overridesAreRepricedByTheServerAndCompleteTheBooking() {
		WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
		Bookings.signIn(app, standIn);
		// Puts bkg-502 into the passenger-on-board status that Complete acts on.
		MainActivity main = Bookings.onBoard(app, standIn, "bkg-502");

		// close leaves without submitting
		TripDetailsDialogActivity trip = open(app, main).get();
		trip.findViewById(R.id.dialog_button_cancel).performClick();
		assertTrue(trip.isFinishing());
		// The server status is unchanged, so cancel sent nothing.
		assertEquals("passenger_on_board", Bookings.server(standIn, "bkg-502", "current_status"));

		// the distance is offered in the driver's unit (miles here)
		ActivityController<TripDetailsDialogActivity> screen = open(app, main);
		trip = screen.get();
		EditText distance = (EditText) trip.findViewById(R.id.distance_input);
		assertEquals("mi", Bookings.text(trip, R.id.distance_unit));
		// The 5.59 km on the booking times the km-to-mile factor, about 3.47 mi.
		assertEquals(5.59 * 0.6213709712028503, Double.parseDouble(distance.getText().toString()), 1e-9);

		// a duration picked with the time picker (kept over a rotation) is priced by the server: 3 + 5.59 km * 1.6 + 20 min * 0.3
		trip.findViewById(R.id.duration_picker_button).performClick();
		// Kept for the lambda, because trip is reassigned by the recreate below.
		TripDetailsDialogActivity first = trip;
		Driver.waitFor("time picker", () -> first.getSupportFragmentManager().findFragmentByTag("timePicker") != null);
		// Recreating stands for the rotation; the picker fragment must survive it to be found
		// below.
		trip = screen.recreate().get();
		distance = (EditText) trip.findViewById(R.id.distance_input);
		// A fixed reference to the recreated screen for the lambdas that follow.
		TripDetailsDialogActivity shown = trip;
		TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) trip.getSupportFragmentManager().findFragmentByTag("timePicker")).getDialog();
		picker.updateTime(0, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 3 + 5.59 × 1.6 + 20 × 0.3 = 3 + 8.944 + 6 = 17.944, shown as £17.94.
		Driver.waitFor("fare for the duration", () -> "£17.94".equals(Bookings.text(shown, R.id.price_input)));
		assertEquals("0h 20min", Bookings.text(trip, R.id.duration_view));
		// 20 minutes are sent as 1200 seconds.
		assertEquals("1200", Bookings.server(standIn, "bkg-502", "overridden_duration"));
		assertEquals("17.94", Bookings.server(standIn, "bkg-502", "price"));

		// a distance typed in miles is priced in km once the field is left: 2 mi = 3.22 km
		trip.findViewById(R.id.distance_clear_button).performClick();
		assertEquals("", distance.getText().toString());
		distance.requestFocus();
		distance.setText("2");
		// Moving focus off the field is what sends the distance.
		trip.findViewById(R.id.price_input).requestFocus();
		// 2 / 0.62137 ≈ 3.2187 km; 3 + 3.2187 × 1.6 + 6 ≈ 14.15.
		Driver.waitFor("fare for the distance", () -> "£14.15".equals(Bookings.text(shown, R.id.price_input)));
		assertEquals(2 / 0.6213709712028503, Double.parseDouble(Bookings.server(standIn, "bkg-502", "overridden_distance")), 1e-9);
		assertEquals("14.15", Bookings.server(standIn, "bkg-502", "price"));

		// a price of the driver's own is confirmed before the booking is completed
		trip.findViewById(R.id.price_clear_button).performClick();
		// A cleared price field keeps the currency sign between spaces.
		assertEquals(" £ ", Bookings.text(trip, R.id.price_input));
		((EditText) trip.findViewById(R.id.price_input)).setText("£20.00");
		// The typed price must survive a pause and resume.
		screen.pause().resume();
		assertEquals("£20.00", Bookings.text(trip, R.id.price_input));
		trip.findViewById(R.id.dialog_button_confirm).performClick();
		Driver.waitFor("confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("£20.00", Bookings.text(confirm.getWindow().getDecorView(), android.R.id.message));
		// The override is sent before confirming, so the test waits for no pending update.
		Driver.waitFor("price sent", () -> !ActiveBookingManager.getInstance(app).isUpdatePending());
		assertEquals("20.0", Bookings.server(standIn, "bkg-502", "overridden_price"));
		// Confirming is what completes the booking on the server.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Driver.waitFor("completed", () -> "completed".equals(Bookings.server(standIn, "bkg-502", "current_status")));
		Driver.waitFor("trip details closed", shown::isFinishing);
		assertEquals("23.0", Bookings.server(standIn, "bkg-502", "total_price"));
	}

	/** Complete on the booking panel opens the trip details. */
	static ActivityController<TripDetailsDialogActivity> open(WebnetApplication app, MainActivity main) {
		Bookings.panel(main).getView().findViewById(R.id.button_complete).performClick();
		// Setup runs the full lifecycle on the intent that Complete started.
		return Robolectric.buildActivity(TripDetailsDialogActivity.class, Bookings.started(app, TripDetailsDialogActivity.class)).setup();
	}
}
