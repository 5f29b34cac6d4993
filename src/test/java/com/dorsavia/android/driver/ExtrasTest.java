package com.dorsavia.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Bookings;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.StandIn;
import com.google.gson.JsonElement;
import com.ridehail.driver.R;

/** The booking's extras are added, removed, saved or discarded, and office or booking updates keep the list whole. */
public class ExtrasTest extends AppTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	@Test
	public void extrasAreEditedAndSaved() {
		WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
		Bookings.signIn(app, standIn);
		MainActivity main = Bookings.onBoard(app, standIn, "bkg-502");

		// an extra added and then discarded is not saved
		ExtrasActivity extras = open(app, main).get();
		add(extras, 0, null);
		assertEquals(2, extras.extrasListAdapter.getCount());
		extras.findViewById(R.id.dialog_button_cancel).performClick();
		assertTrue(extras.isFinishing());
		assertEquals("Child seat 3.0;", extras());

		// the screen keeps listening after a pause (an offer shown over it, say)
		ActivityController<ExtrasActivity> screen = open(app, main);
		extras = screen.get();
		screen.pause().resume();

		// an office update and a booking update keep the list whole
		standIn.server.state.updateFleet("off-1", StandIn.DRIVER_PK, null);
		String notice = extras.getString(R.string.office_updated_fmt, "Central Cabs");
		Driver.waitFor("office updated", () -> Bookings.dialog(notice) != null);
		assertEquals(1, extras.extrasListAdapter.getCount());
		Bookings.officeChanges(standIn, "bkg-502", "extra_instructions", "Gate code 1234");
		ExtrasActivity shown = extras;
		Driver.waitFor("booking updated", () -> "Gate code 1234".equals(shown.booking.getExtraInstructions()));
		assertEquals(1, extras.extrasListAdapter.getCount());

		// single-use extras are added once; an editable one takes the typed amount
		add(extras, 2, null);
		add(extras, 1, "7.50");
		add(extras, 1, "8.00");
		assertEquals(2, extras.extrasListAdapter.getCount());

		// a row swiped away is removed, and the list is saved
		extras.extrasListView.dismiss(1);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(1, extras.extrasListAdapter.getCount());
		extras.findViewById(R.id.dialog_button_confirm).performClick();
		Driver.waitFor("saved", () -> "Waiting time 7.5;".equals(extras()));
		Driver.waitFor("closed", shown::isFinishing);
	}

	/** Extras on the booking panel opens the extras screen. */
	static ActivityController<ExtrasActivity> open(WebnetApplication app, MainActivity main) {
		Bookings.panel(main).getView().findViewById(R.id.button_extras).performClick();
		return Robolectric.buildActivity(ExtrasActivity.class, Bookings.started(app, ExtrasActivity.class)).setup();
	}

	/** Picks the office's extra at the position, types the amount when given, and taps add. */
	static void add(ExtrasActivity extras, int position, String amount) {
		((Spinner) extras.findViewById(R.id.extrasSpinner)).setSelection(position);
		ShadowLooper.idleMainLooper();
		if (amount != null) {
			extras.valueEdit.setText(amount);
		}
		extras.findViewById(R.id.extrasAddNewButton).performClick();
	}

	/** The booking's extras on the server, as "name price;". */
	static String extras() {
		String all = "";
		for (JsonElement e : standIn.server.state.bookingSnapshot("bkg-502").getAsJsonArray("extras")) {
			all += e.getAsJsonObject().get("name").getAsString() + " " + e.getAsJsonObject().get("price").getAsDouble() + ";";
		}
		return all;
	}
}
