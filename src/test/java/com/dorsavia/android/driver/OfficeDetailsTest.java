/*
 * Robolectric test of OfficeDetailsActivity together with the office menu and list screens, plus
 * static helpers that OfficeStageRulesTest imports. open builds the details screen from an
 * OfficeData holding only a pk, and text reads a TextView. confirm taps an action and answers its
 * yes/no dialog, and serverStage reads the stage the StandIn server holds for the driver. The test
 * checks an accepted invitation on the screen, the server, the store and the menu count, then a
 * refused leave.
 */
package com.dorsavia.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.StandIn;
import com.ridehail.driver.R;

/** An office's details and, by its stage, an action confirmed, sent, stored and counted; a refusal shows its error. */
public class OfficeDetailsTest extends AppTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	/** Opens the details screen the way a list or search row does, with the office (here only its pk). */
	static OfficeDetailsActivity open(String officePk) throws Exception {
		// Only the pk is set, so the name and stage shown come from the screen's own load; callers
		// wait for the name before checking anything.
		OfficeData office = new OfficeData(new JSONObject().put("pk", officePk));
		return Robolectric.buildActivity(OfficeDetailsActivity.class, new Intent().putExtra("office", office)).setup().get();
	}

	/**
	 * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
	 * is absent from the layout.
	 */
	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the button, then the confirmation's yes (or no). */
	static void confirm(OfficeDetailsActivity details, int button, boolean yes) {
		details.findViewById(button).performClick();
		// Each wait polls for the "genericyesnodialog" fragment, first to appear and then to be
		// gone, so the next step never finds the old dialog; the buttons are looked up in the
		// dialog's own window, not the activity.
		Driver.waitFor("confirmation", () -> details.getSupportFragmentManager().findFragmentByTag("genericyesnodialog") != null);
		DialogFragment dialog = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("genericyesnodialog");
		dialog.getDialog().findViewById(yes ? R.id.dialog_button_ok : R.id.dialog_button_cancel).performClick();
		Driver.waitFor("confirmation closed", () -> details.getSupportFragmentManager().findFragmentByTag("genericyesnodialog") == null);
	}

	static String serverStage(StandIn standIn, String officePk) {
		// Reads office_stages from the driver's snapshot, keyed by office pk, as a string such as
		// "hunting"; a pk with no entry gives a NullPointerException.
		return standIn.server.state.driverSnapshot(StandIn.DRIVER_PK).getAsJsonObject("office_stages").get(officePk).getAsString();
	}

	@Test
	public void acceptAnInvitationThenARefusedLeave() throws Exception {
		WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
		long driverId = Driver.signIn(app).getId();
		// the office menu, behind the details, counts anew when it is back
		ActivityController<OfficeMenuActivity> menuScreen = Robolectric.buildActivity(OfficeMenuActivity.class).setup().pause();
		OfficeMenuActivity menu = menuScreen.get();
		// One joined office is stored at sign-in, so the count starts at 1.
		assertEquals("1", text(menu, R.id.office_joined_count));
		OfficeDetailsActivity details = open("off-2");
		Driver.waitFor("office loaded", () -> "Harbour Taxis".equals(text(details, R.id.name)));
		assertEquals(app.getString(R.string.office_details_stage_hunting), text(details, R.id.stage));
		assertEquals(View.VISIBLE, details.findViewById(R.id.hunting_container).getVisibility());

		// "no" sends nothing
		confirm(details, R.id.button_accept, false);
		// Answering no leaves the server stage at hunting.
		assertEquals("hunting", serverStage(standIn, "off-2"));

		confirm(details, R.id.button_accept, true);
		Driver.waitFor("accepted", () -> app.getString(R.string.office_details_stage_joined).equals(text(details, R.id.stage)));
		assertEquals("joined", serverStage(standIn, "off-2"));
		// The store keeps the stage as a number: 2 is the index of "joined" in
		// OfficeStageRulesTest.STAGES (null, none, joined, joining, hunting).
		assertEquals(2, (int) OfficeData.findByDriverAndPk(driverId, "off-2").getDriverStage());
		// Resuming the paused menu recounts, so the joined count goes from 1 to 2 and the joined
		// list then has two rows.
		menuScreen.resume();
		assertEquals("2", text(menu, R.id.office_joined_count));
		menu.findViewById(R.id.button_office_joined).performClick();
		OfficeRequestListActivity list = Robolectric.buildActivity(OfficeRequestListActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(2, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount());

		// the office ends the membership meanwhile: the leave is refused and says why
		standIn.server.state.setOfficeStage("off-2", StandIn.DRIVER_PK, "none");
		confirm(details, R.id.button_leave, true);
		// The toast is polled until one with the "Office request failed: " prefix appears; its
		// full text must carry the server's reason, and the shown stage stays joined.
		Driver.waitFor("error shown", () -> ShadowToast.getLatestToast() != null && ((TextView) ShadowToast.getLatestToast()
				.getView().findViewById(R.id.toast_body)).getText().toString().startsWith("Office request failed: "));
		String error = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_body)).getText().toString();
		assertTrue(error, error.contains("Cannot leave: your stage with Harbour Taxis is none"));
		assertEquals(app.getString(R.string.office_details_stage_joined), text(details, R.id.stage));
	}
}
