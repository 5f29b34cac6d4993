/*
 * Drives AccountsActivity under Robolectric to check that an account created from the form signs
 * in and is stored, that signed-out users can pick it from the list, and that turning GPS off or
 * going offline stops a pick from signing in. Each test calls Phone.ready, builds the activity,
 * clicks its buttons and idles the main looper so that posted work runs before the asserts.
 * pickStoredAccount and showList hold the steps the pick tests share.
 */
package com.dorsavia.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.Phone;
import com.dorsavia.android.driver.testing.StandIn;
import com.ridehail.driver.R;

public class AccountsTest extends AppTest {
	/**
	 * JUnit applies a ClassRule once around all of the class's tests, so every test here shares
	 * one StandIn.
	 */
	@ClassRule
	public static StandIn standIn = new StandIn();

	/**
	 * Home → create: the account is stored (login, refresh token, no PIN) and signs in; signed out,
	 * the list shows it (not an account of another server) and picking it signs in again.
	 */
	@Test
	public void createdAccountSignsInAndIsPickedFromTheList() {
		WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
		Phone.ready();
		Driver.registerDevice(app);
		// A profile with another login on another base domain is saved first, so the later list
		// count of 1 shows that this account is left out.
		new DriverProfileData().setLogin("elsewhere").setBaseDomain("api.elsewhere.example").saveToDatabase();
		AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		accounts.findViewById(R.id.button_account_create).performClick();
		// Idling lets the create form appear before its fields are filled.
		ShadowLooper.idleMainLooper();
		((EditText) accounts.findViewById(R.id.account_login)).setText(StandIn.LOGIN);
		((EditText) accounts.findViewById(R.id.account_refresh_token)).setText(StandIn.REFRESH_TOKEN);
		accounts.findViewById(R.id.button_save).performClick();
		DriverStateManager manager = DriverStateManager.getInstance(app);
		// Sign-in finishes asynchronously, so waitFor polls isLoggedIn instead of asserting
		// straight away.
		Driver.waitFor("sign-in", manager::isLoggedIn);
		Phone.next(MainActivity.class);
		assertTrue(accounts.isFinishing());
		DriverProfileData stored = DriverProfileData.load(manager.getDriverId());
		assertEquals(StandIn.REFRESH_TOKEN, stored.getRefreshToken());
		// The stored PIN is "NONE" when none was set; pickStoredAccount saves the same value.
		assertEquals("NONE", stored.getPin());

		manager.logout(true);
		Driver.waitFor("sign-out", manager::isLoggedOut);
		// The first activity has finished, so a fresh one is built to show the list after
		// sign-out.
		accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		ListView list = showList(accounts);
		assertEquals(1, list.getCount());
		assertEquals("Dana Driver", list.getItemAtPosition(0));
		shadowOf(list).performItemClick(0);
		Driver.waitFor("sign-in", manager::isLoggedIn);
		Phone.next(MainActivity.class);
	}

	/** GPS off: picking an account shows the Settings/Cancel alert instead of signing in. */
	@Test
	public void gpsOffShowsTheSettingsAlert() {
		Phone.ready();
		// GPS is turned off before the pick because the check runs when a row is picked.
		Phone.setGps(false);
		AccountsActivity accounts = pickStoredAccount();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(accounts.getString(R.string.system_error_gps_not_enabled), shadowOf(alert).getMessage());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the click's work run, so the settings intent is recorded before it is read.
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(accounts).getNextStartedActivity().getAction());
		// The alert replaces the sign-in, so the manager is still logged out.
		assertTrue(DriverStateManager.getInstance(WebnetApplication.getInstance()).isLoggedOut());
	}

	/** No network: picking an account shows the error dialog instead of signing in. */
	@Test
	public void noNetworkShowsTheErrorDialog() {
		Phone.ready();
		Phone.setOnline(false);
		AccountsActivity accounts = pickStoredAccount();
		// The error is a DialogFragment found by its "genericdialog" tag, not an AlertDialog.
		DialogFragment dialog = (DialogFragment) accounts.getSupportFragmentManager().findFragmentByTag("genericdialog");
		assertEquals(accounts.getString(R.string.system_error_no_internet_connection),
				((TextView) dialog.getView().findViewById(R.id.dialog_body)).getText().toString());
		assertTrue(DriverStateManager.getInstance(WebnetApplication.getInstance()).isLoggedOut());
	}

	private static AccountsActivity pickStoredAccount() {
		// Saves the same login, refresh token and PIN that the create flow stores, so the list has
		// exactly one row to pick.
		new DriverProfileData().setLogin(StandIn.LOGIN).setRefreshToken(StandIn.REFRESH_TOKEN).setPin("NONE").saveToDatabase();
		AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		shadowOf(showList(accounts)).performItemClick(0);
		ShadowLooper.idleMainLooper();
		return accounts;
	}

	private static ListView showList(AccountsActivity accounts) {
		// The list is only shown after button_account_list is clicked, and idling lets it fill.
		accounts.findViewById(R.id.button_account_list).performClick();
		ShadowLooper.idleMainLooper();
		return (ListView) accounts.findViewById(R.id.account_list);
	}
}
