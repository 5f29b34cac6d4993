/*
 * Robolectric tests of MainActivity. Each signed-in case goes through signIn, which readies the
 * phone, signs a driver in and sets up the screen, then returns the controller so the test can
 * pause and resume it. Menus are driven by clicking their handles and by onBackPressed.
 * Connectivity is driven by setOnline's broadcast. The GPS alert is driven by resumeAndTap, which
 * re-runs the screen's resume and taps one alert button. A tablet case runs under the sw600dp-land
 * qualifier to reach the second layout.
 */
package com.dorsavia.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;

import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.fragment.BookingListContainerFragment;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.Phone;
import com.dorsavia.android.driver.testing.StandIn;
import com.ridehail.driver.R;

/** The main screen: who may see it, its two layouts, its menus and Back; its network and GPS warnings. */
public class MainScreenTest extends AppTest {
	@ClassRule
	public static StandIn standIn = new StandIn();

	/**
	 * One application instance serves the helpers and the assertions; signIn and setOnline both
	 * act on it.
	 */
	private final WebnetApplication app = WebnetApplication.getInstance();

	@Test
	public void aSignedOutDriverIsSentToTheAccounts() {
		Phone.ready();
		// The phone is ready but nobody is signed in: the screen must send the driver to the
		// accounts and finish itself.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Phone.next(AccountsActivity.class);
		assertTrue(main.isFinishing());
	}

	@Test
	public void menusOpenFromTheirHandlesAndBackClosesThemInOrder() {
		MainActivity main = signIn().get();
		View statusMenu = main.findViewById(R.id.driver_status_menu);

		main.findViewById(R.id.left_menu_drag_handle).performClick();
		assertTrue(main.slidingMenu.isMenuShowing());
		assertTrue(main.findViewById(R.id.menu_button_one).isShown());
		// The status menu opens inside the open left menu; the first Back closes only the status
		// menu, the second closes the sliding menu.
		main.findViewById(R.id.driver_status_color_bar_fragment_container).performClick();
		assertEquals(View.VISIBLE, statusMenu.getVisibility());
		main.onBackPressed();
		assertEquals(View.GONE, statusMenu.getVisibility());
		assertTrue(main.slidingMenu.isMenuShowing());
		main.onBackPressed();
		assertFalse(main.slidingMenu.isMenuShowing());

		main.findViewById(R.id.right_menu_drag_handle_bar).performClick();
		assertTrue(main.slidingMenu.isSecondaryMenuShowing());
		assertTrue(main.findViewById(R.id.booking_list_current_container).isShown());
		main.onBackPressed();
		assertFalse(main.slidingMenu.isSecondaryMenuShowing());
		// With every menu closed, one more Back finishes the screen.
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	@Config(qualifiers = "sw600dp-land")
	public void aTabletShowsTheBookingListsBesideTheMapAndOnlyTheLeftMenu() {
		MainActivity main = signIn().get();
		// Under sw600dp-land the screen asks for landscape and embeds the booking list fragment in
		// its own layout, and no right handle view exists.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.booking_list_fragment) instanceof BookingListContainerFragment);
		assertTrue(main.findViewById(R.id.booking_list_current_container).isShown());
		assertNull(main.findViewById(R.id.right_menu_drag_handle));
		main.findViewById(R.id.left_menu_drag_handle).performClick();
		assertTrue(main.slidingMenu.isMenuShowing());
	}

	@Test
	public void theNetworkIconBlinksWhileOffline() {
		View icon = signIn().get().findViewById(R.id.icon_network_error);
		assertEquals(View.GONE, icon.getVisibility());
		// Going offline shows the icon with an animation set; going online hides it and clears the
		// animation.
		setOnline(false);
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertNotNull(icon.getAnimation());
		setOnline(true);
		assertEquals(View.GONE, icon.getVisibility());
		assertNull(icon.getAnimation());
	}

	@Test
	public void theGpsAlertShowsOnlyWhileGpsIsOff() {
		ActivityController<MainActivity> screen = signIn();
		// Idling first lets any alert posted during setup appear, so the null check means none was
		// shown while GPS is on.
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Phone.setGps(false);
		// Positive opens the location source settings, checked by the action of the next started
		// activity.
		AlertDialog alert = resumeAndTap(screen, DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.system_error_gps_not_enabled), shadowOf(alert).getMessage().toString());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		// back from the settings with GPS still off, the driver signs out instead
		resumeAndTap(screen, DialogInterface.BUTTON_NEGATIVE);
		Phone.next(AccountsActivity.class);
		assertTrue(screen.get().isFinishing());
		// The sign-out is polled for rather than asserted once, since it may not be done when the
		// screen finishes.
		Driver.waitFor("signed out", DriverStateManager.getInstance(app)::isLoggedOut);
	}

	/**
	 * The phone is made ready and the driver signed in before the screen is built, so its setup
	 * sees a signed-in driver.
	 */
	private ActivityController<MainActivity> signIn() {
		Phone.ready();
		Driver.signIn(app);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private void setOnline(boolean online) {
		Phone.setOnline(online);
		// The state change is followed by the system connectivity broadcast and an idle, so the
		// screen's receiver runs before the caller checks the icon.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The pause and resume make the screen check GPS again. The latest alert is taken, one button
	 * clicked, and the looper idled so the button's work is done before returning. If no alert was
	 * shown, the call fails with a NullPointerException.
	 */
	private static AlertDialog resumeAndTap(ActivityController<MainActivity> screen, int button) {
		screen.pause().resume();
		ShadowLooper.idleMainLooper();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return alert;
	}
}
