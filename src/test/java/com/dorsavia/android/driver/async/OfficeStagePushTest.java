/*
 * Checks that the office's stage and fleet pushes update the app. They change the offices stored
 * for the signed-in driver, the invitation and membership counts on the office menu, and the
 * invitations list. The test starts from zero invitations and one joined office. An invitation
 * from an unstored office is fetched and counted, and a fleet push stores new settings. Setting a
 * joined office's stage to "none" then drops the joined count to zero. Each step waits, because
 * pushes are taken in the background.
 */
package com.dorsavia.android.driver.async;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.dorsavia.android.driver.OfficeMenuActivity;
import com.dorsavia.android.driver.OfficeRequestListActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.StandIn;
import com.google.gson.JsonObject;
import com.ridehail.driver.R;

/** The office's stage and fleet pushes reach the stored offices, the menu's counts and the lists. */
public class OfficeStagePushTest extends AppTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	@Test
	public void stageAndFleetPushesUpdateTheStoredOfficesCountsAndLists() {
		WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
		long driverId = Driver.signIn(app).getId();
		// Waits for the app's subscription, so that the pushes sent below reach it.
		Driver.waitFor("push channel", () -> standIn.server.getPusher().isSubscribed(StandIn.DRIVER_PK));
		OfficeMenuActivity menu = Robolectric.buildActivity(OfficeMenuActivity.class).setup().get();
		TextView hunting = (TextView) menu.findViewById(R.id.office_hunting_count);
		TextView joined = (TextView) menu.findViewById(R.id.office_joined_count);
		assertEquals("0", hunting.getText().toString());
		// Starting counts: no invitations, and off-1 already joined.
		assertEquals("1", joined.getText().toString());

		// an invitation from an office not yet stored: fetched, stored, counted
		standIn.server.state.setOfficeStage("off-3", StandIn.DRIVER_PK, "hunting");
		Driver.waitFor("invitation counted", () -> "1".equals(hunting.getText().toString()));
		// "hunting" is stored as stage 4.
		assertEquals(4, (int) OfficeData.findByDriverAndPk(driverId, "off-3").getDriverStage());
		// The invitations button switches to its highlighted background once there is one.
		assertEquals(R.drawable.menu_button_selector_highlight,
				shadowOf(menu.findViewById(R.id.button_office_hunting).getBackground()).getCreatedFromResId());

		// the office's new settings are fetched and stored
		JsonObject settings = new JsonObject();
		settings.addProperty("currency", "USD");
		// The push carries only the currency; the app must fetch the settings to store them.
		standIn.server.state.updateFleet("off-1", StandIn.DRIVER_PK, settings);
		Driver.waitFor("settings stored", () -> "USD".equals(
				OfficeData.findByDriverAndPk(driverId, "off-1").getSettings().getCurrency()));

		// a stored office's stage changes: the stored stage and the counts follow
		standIn.server.state.setOfficeStage("off-1", StandIn.DRIVER_PK, "none");
		Driver.waitFor("membership ended", () -> "0".equals(joined.getText().toString()));
		// "none" is stored as stage 1.
		assertEquals(1, (int) OfficeData.findByDriverAndPk(driverId, "off-1").getDriverStage());

		// the invitations list shows the new office
		menu.findViewById(R.id.button_office_hunting).performClick();
		// Built from the intent the button started, read from the application's shadow.
		OfficeRequestListActivity list = Robolectric.buildActivity(OfficeRequestListActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.list);
		// The one invitation, off-3.
		assertEquals(1, rows.getAdapter().getCount());
	}
}
