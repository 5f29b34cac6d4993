/*
 * Checks the two ways a signed-in driver signs out from the main screen: the side menu's logout
 * and the GPS-off alert's Logout button. Both paths end in assertSignedOut. That method needs the
 * main screen to be finishing and the account to be signed out. It also checks that the server
 * holds the driver offline with no device, and that the accounts list still shows the driver.
 */
package com.dorsavia.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.Phone;
import com.dorsavia.android.driver.testing.StandIn;
import com.ridehail.driver.R;

public class SignOutTest extends AppTest {
	@ClassRule
	public static StandIn standIn = new StandIn();

	/** Main screen menu → Logout: the server is told, the accounts screen opens and still lists the account. */
	@Test
	public void signOutFromTheMenu() {
		// GPS on, so no alert covers the menu.
		MainActivity main = signedInMainScreen(true);
		main.findViewById(R.id.left_menu_drag_handle).performClick();
		main.findViewById(R.id.menu_button_logout).performClick();
		assertSignedOut(main);
	}

	/** GPS off on the main screen → the alert's Logout: signed out as from the menu. */
	@Test
	public void signOutFromTheGpsAlert() {
		// With GPS off, the main screen shows its alert as soon as it starts.
		MainActivity main = signedInMainScreen(false);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.system_error_gps_not_enabled), shadowOf(alert).getMessage());
		// The negative button is the alert's Logout.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertSignedOut(main);
	}

	private static MainActivity signedInMainScreen(boolean gps) {
		Phone.ready();
		// Set before the main screen is built, because its start decides whether the alert shows.
		Phone.setGps(gps);
		Driver.signIn(WebnetApplication.getInstance());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the work the new screen posts, including the GPS alert.
		ShadowLooper.idleMainLooper();
		return main;
	}

	private static void assertSignedOut(MainActivity main) {
		assertTrue(main.isFinishing());
		AccountsActivity accounts = Phone.open(AccountsActivity.class);
		DriverStateManager manager = DriverStateManager.getInstance(WebnetApplication.getInstance());
		// The server is told asynchronously, so the test waits before reading its state.
		Driver.waitFor("sign-out", manager::isLoggedOut);
		// Locks the server state so that it is read whole while the server thread may still update
		// it.
		synchronized (standIn.server.state) {
			JsonObject driver = standIn.server.state.driverSnapshot(StandIn.DRIVER_PK);
			assertFalse(driver.get("online").getAsBoolean());
			assertTrue(driver.get("device").isJsonNull());
		}
		accounts.findViewById(R.id.button_account_list).performClick();
		ShadowLooper.idleMainLooper();
		// Signing out keeps the account: row 0 is the driver's display name.
		assertEquals("Dana Driver", ((ListView) accounts.findViewById(R.id.account_list)).getItemAtPosition(0));
	}
}
