/*
 * Uses the status bar's menu on MainActivity to check that a status change reaches the StandIn
 * server, DriverStateManager, the stored DriverProfileData, the bar's colour and the notification.
 * signIn builds the screen into the main field, openStatusMenu clicks the bar, barColour reads its
 * background and serverStatus reads the server's copy. The tests also check that a server error
 * leaves status 1 (available) in place and unlocks the menu, and that a change is refused while a
 * booking is active.
 */
package com.dorsavia.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.AssignedBooking;
import com.dorsavia.android.driver.testing.Background;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.Phone;
import com.dorsavia.android.driver.testing.StandIn;
import com.dorsavia.android.driver.testing.StartedServices;
import com.ridehail.driver.R;

/** The status bar's menu sets the driver's status on the server, in the app, on the bar and in the notification. */
public class DriverStatusTest extends AppTest {
	/**
	 * A class rule, so its server state lasts across the class's tests; the last test cleans up
	 * after itself for this reason.
	 */
	@ClassRule
	public static StandIn standIn = new StandIn();

	private final WebnetApplication app = WebnetApplication.getInstance();
	/**
	 * Set by signIn; each test must call signIn before touching it.
	 */
	private MainActivity main;

	@Test
	public void eachStatusIsSentStoredPaintedAndNotified() {
		// The profile's id is kept so the stored status can be reloaded after each change.
		long driverId = signIn().getId();
		// The rows start from status 1 (available), visit 2, 4 and 3, then end back at 1, so every
		// button is both clicked and later seen as the current one.
		int[][] statuses = { // status, its button, colour, notification title
				{ 2, R.id.button_driver_on_a_break, R.color.driverStatusOnABreak, R.string.driver_status_on_a_break },
				{ 4, R.id.button_driver_flag_down, R.color.driverStatusFlagDown, R.string.driver_status_flag_down },
				{ 3, R.id.button_driver_end_of_shift, R.color.driverStatusEndOfShift, R.string.driver_status_going_home },
				{ 1, R.id.button_driver_active, R.color.driverStatusAvailable, R.string.driver_status_available } };
		// Tracks the button of the status now in effect; for example, on the second row it is the
		// on-a-break button, which must not be clickable when the menu reopens.
		int current = R.id.button_driver_active;
		for (int[] s : statuses) {
			openStatusMenu();
			assertFalse(main.findViewById(current).isClickable());
			main.findViewById(s[1]).performClick();
			assertEquals(View.GONE, main.findViewById(R.id.driver_status_menu).getVisibility());
			// statusUpdatePending stays true until the request completes, so the asserts below run
			// only after the server has answered.
			Driver.waitFor("status " + s[0], () -> !main.statusUpdatePending);
			assertEquals(s[0], serverStatus());
			assertEquals(s[0], DriverStateManager.getInstance(app).getDriverStatus());
			assertEquals(s[0], DriverProfileData.load(driverId).getStatus());
			assertEquals(main.getResources().getColor(s[2]), barColour());
			assertNull(main.getSupportFragmentManager().findFragmentByTag("busy_spinner"));
			// Runs the started services so the notification is posted before it is read.
			StartedServices.run();
			assertEquals(main.getString(s[3]), shadowOf(shadowOf((NotificationManager) app.getSystemService(
					Context.NOTIFICATION_SERVICE)).getNotification(1)).getContentTitle());
			current = s[1];
		}
	}

	@Test
	public void aServerErrorShowsItsToastAndUnlocks() {
		signIn();
		// the account signs in elsewhere: the server ends this session
		Map<String, String> form = new HashMap<>();
		form.put("grant_type", "refresh_token");
		form.put("refresh_token", StandIn.REFRESH_TOKEN);
		// Refreshing with the same refresh token ends this session, so the next status request
		// fails.
		standIn.server.state.refreshSession(form);

		openStatusMenu();
		main.findViewById(R.id.button_driver_on_a_break).performClick();
		// The pending flag must clear on failure as well, or the menu would stay locked.
		Driver.waitFor("unlocked", () -> !main.statusUpdatePending);
		assertEquals(main.getString(R.string.generic_server_error),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_body)).getText().toString());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("busy_spinner"));
		// Status, colour and spinner stay as before the failed request.
		assertEquals(1, DriverStateManager.getInstance(app).getDriverStatus());
		assertEquals(main.getResources().getColor(R.color.driverStatusAvailable), barColour());
	}

	@Test
	public void aChangeIsRefusedWhileABookingIsActive() {
		// Assigned before signIn so the booking is already active when the screen opens.
		AssignedBooking.assign(standIn, "bkg-502", "on_way_to_job");
		signIn();
		openStatusMenu();
		// Idling lets the refusal dialog appear.
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, main.findViewById(R.id.driver_status_menu).getVisibility());
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("genericdialog");
		assertEquals(main.getString(R.string.generic_error_you_need_to_complete_booking_first),
				((TextView) dialog.getDialog().findViewById(R.id.dialog_body)).getText().toString());

		// below the screen: the manager's listeners hear of a failure, the server of nothing
		int onServer = serverStatus();
		List<Boolean> heard = new ArrayList<>();
		DriverStateManager.getInstance(app).addStatusListener((status, ok) -> heard.add(ok));
		// Called directly on the manager, bypassing the screen's check.
		DriverStateManager.getInstance(app).setDriverStatus(2, true);
		// Asserted without waiting, so the refusal is reported to listeners inside the call.
		assertEquals("[false]", heard.toString());
		// Lets background work finish, so an unchanged server status means no request was sent.
		Background.settle();
		assertEquals(onServer, serverStatus());
		assertEquals(1, DriverStateManager.getInstance(app).getDriverStatus());
		// The shared rule would otherwise keep "bkg-502" active for later tests.
		standIn.server.state.cancelBooking("bkg-502"); // the other tests sign in without it
	}

	private DriverProfileData signIn() {
		Phone.ready();
		DriverProfileData profile = Driver.signIn(app);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return profile;
	}

	private void openStatusMenu() {
		main.findViewById(R.id.driver_status_color_bar_fragment_container).performClick();
	}

	private int barColour() {
		// Assumes the bar's background is a ColorDrawable; any other drawable fails the cast.
		return ((ColorDrawable) main.findViewById(R.id.driver_status_color_bar_fragment_container).getBackground()).getColor();
	}

	private static int serverStatus() {
		// Reads the "status" field from the server's snapshot of this driver.
		return standIn.server.state.driverSnapshot(StandIn.DRIVER_PK).get("status").getAsInt();
	}
}
