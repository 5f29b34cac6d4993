/*
 * Robolectric tests of the launch path. The first builds StartActivity on a ready phone, then
 * follows the splash, tour and accounts screens, waiting for a GCM registration id before letting
 * the main looper run on. The second starts the splash with failing checks and reads each error
 * dialog through dialogBody. It re-runs the checks with pause and resume after changing the
 * phone's state. Moving the splash's deadline field back makes the splash act as if over 30 s had
 * passed, so the last resume launches the tour.
 */
package com.dorsavia.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.dorsavia.android.driver.gcm.GcmRegistration;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.Phone;
import com.dorsavia.android.driver.testing.StandIn;
import com.ridehail.driver.R;

public class LaunchTest extends AppTest {
	@ClassRule
	public static StandIn standIn = new StandIn();

	/** Launcher → splash (checks pass, GCM id obtained) → tour → accounts screen. */
	@Test
	public void launchRunsTheChecksAndOpensTheAccounts() {
		Phone.ready();
		Robolectric.buildActivity(StartActivity.class).create();
		SplashActivity splash = Phone.open(SplashActivity.class);
		Driver.waitFor("GCM id", () -> GcmRegistration.getRegistrationId(splash) != null);
		// The 250 ms idle comes only after the id exists, so main-looper work the splash schedules
		// runs once registration is done; the tour is then expected next.
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		Phone.open(TourActivity.class);
		AccountsActivity accounts = Phone.open(AccountsActivity.class);
		ShadowLooper.idleMainLooper();
		assertNotNull(accounts.findViewById(R.id.button_account_list));
	}

	/** Each failed device check shows its error dialog and the splash stays; mended after over 30 s away, the app launches. */
	@Test
	public void failedChecksShowTheirErrorDialogs() {
		Phone.setOnline(true);
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Phone.ready has not run yet, so although the phone is online, the failing check reported
		// is the Google account one.
		assertEquals(splash.get().getString(R.string.system_error_no_google_account), dialogBody(splash.get()));

		Phone.ready();
		Phone.setOnline(false);
		splash.pause().resume();
		assertEquals(splash.get().getString(R.string.system_error_no_internet_connection), dialogBody(splash.get()));
		// A second of main-looper time passes and no activity is started: a failed check keeps the
		// splash in place.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// over 30 s in the network settings (the deadline passed), then back online
		splash.pause();
		// 31 * 1000 = 31000 ms moves the deadline back by 31 s, one second past the 30 s the doc
		// comment names.
		splash.get().deadline -= 31 * 1000;
		Phone.setOnline(true);
		splash.resume();
		Driver.waitFor("GCM id", () -> GcmRegistration.getRegistrationId(splash.get()) != null);
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		Phone.next(TourActivity.class);
	}

	/**
	 * Idles first so the posted dialog fragment is added, reads its body text, then dismisses it
	 * and idles again so the dialog is gone before the next check can show its own; a missing
	 * dialog fails the test with a NullPointerException.
	 */
	private static String dialogBody(SplashActivity splash) {
		ShadowLooper.idleMainLooper();
		DialogFragment dialog = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("genericdialog");
		String body = ((TextView) dialog.getView().findViewById(R.id.dialog_body)).getText().toString();
		dialog.dismiss();
		ShadowLooper.idleMainLooper();
		return body;
	}
}
