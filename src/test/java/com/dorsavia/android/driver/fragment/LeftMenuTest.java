/*
 * Walks the main activity's left menu with the test driver signed in against the server from the
 * class rule. One test opens each entry in turn and goes back with onBackPressed, then covers the
 * offices screen, closing the menu and signing out. One checks the debugger's copy and mail
 * buttons. The third checks that sign-out is refused while a booking is active, and that a forced
 * refresh picks up a completion the push channel missed. The helpers share the field main, which
 * open sets, and idle the main looper around taps so the resulting screen changes have run.
 */
package com.dorsavia.android.driver.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavia.android.driver.AccountsActivity;
import com.dorsavia.android.driver.DetailViewerActivity;
import com.dorsavia.android.driver.MainActivity;
import com.dorsavia.android.driver.OfficeMenuActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.AssignedBooking;
import com.dorsavia.android.driver.testing.Bookings;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.Phone;
import com.dorsavia.android.driver.testing.PushChannel;
import com.dorsavia.android.driver.testing.StandIn;
import com.ridehail.driver.R;

/** The left menu: its screens, the debugger, the offices, the refresh and the sign-out. */
public class LeftMenuTest extends AppTest {
	@ClassRule
	public static StandIn standIn = new StandIn();

	private final WebnetApplication app = WebnetApplication.getInstance();
	/**
	 * Set by open; every helper below reads it, so open must run before any of them.
	 */
	private MainActivity main;

	@Test
	public void eachEntryOpensItsScreenAndLogoutSignsOut() {
		Phone.ready();
		Bookings.signIn(app, standIn);
		// Sent before the menu opens, so the message is there when the messages entry first lists
		// it.
		standIn.server.state.sendMessage("off-1", StandIn.DRIVER_PK, "Please call the office", null);
		open();

		// messages by context, then the context's messages, then one message
		assertEquals("Please call the office", pick(R.id.menu_button_one, "Central Cabs"));
		assertEquals("Please call the office", row(0, R.id.menu_entry_title));
		menuList().performItemClick(null, 0, 0);
		TextView text = (TextView) detail().findViewById(R.id.message_text);
		assertEquals("Please call the office", text.getText().toString());
		// Each Back undoes one step taken above, so the root menu shows again before the next
		// entry is tapped.
		main.onBackPressed();
		main.onBackPressed();

		// the event log, then one event
		pick(R.id.menu_button_two, "Signed in");
		assertEquals("Signed in", ((TextView) detail().findViewById(R.id.event_text)).getText().toString());
		main.onBackPressed();

		// the vehicles, then one vehicle
		pick(R.id.menu_button_five, "AB19 CDE");
		// The vehicle screen shows its registration; two Backs leave it and the vehicle list.
		assertEquals("AB19 CDE", shown(R.id.vehicle_registration));
		main.onBackPressed();
		main.onBackPressed();

		menu(R.id.menu_button_three);
		assertEquals("dana.driver@example.com", shown(R.id.email));
		main.onBackPressed();
		menu(R.id.menu_button_six);
		assertEquals("message (ok)", row(0, R.id.menu_entry_title));
		main.onBackPressed();
		menu(R.id.menu_button_seven);
		assertEquals(main.getString(R.string.app_name), shown(R.id.about_app_name));
		main.onBackPressed();

		menu(R.id.menu_button_offices);
		// The offices entry starts OfficeMenuActivity instead of showing a menu page.
		Phone.next(OfficeMenuActivity.class);
		menu(R.id.menu_button_close);
		assertFalse(main.findViewById(R.id.menu_button_close).isShown());

		menu(R.id.menu_button_logout);
		Phone.next(AccountsActivity.class);
		// Sign-out finishes the main activity and starts the accounts screen. The server only
		// shows the driver offline some time later, so the test polls for that.
		assertTrue(main.isFinishing());
		Driver.waitFor("signed out on the server",
				() -> !standIn.server.state.driverSnapshot(StandIn.DRIVER_PK).get("online").getAsBoolean());
	}

	@Test
	public void theDebuggerShowsItsRowsAndCopiesAndMailsThem() {
		Phone.ready();
		Driver.signIn(app);
		open();
		menu(R.id.menu_button_four);
		// The driver pk is shown shortened, with a leading ellipsis, and the same text appears in
		// the copy.
		assertEquals("…v-1001", shown(R.id.driver_pk));
		assertEquals("true", shown(R.id.network_is_connected));
		main.findViewById(R.id.button_copy).performClick();
		// The copy button puts the debugger's text into the first item of the clipboard's primary
		// clip.
		String copied = ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(copied, copied.contains("…v-1001"));
		main.findViewById(R.id.button_mail).performClick();
		// The mail button starts a chooser that wraps a send intent; that intent's body equals the
		// copied text.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@taxi-service.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(copied, mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void forceRefreshFetchesWhatThePushesMissedAndLogoutWaitsForTheBooking() throws Exception {
		Phone.ready();
		AssignedBooking.assign(standIn, "bkg-502", "on_way_to_job");
		Driver.signIn(app);
		open();
		// signing out is refused while the booking is active
		menu(R.id.menu_button_logout);
		// Idling lets the refusal dialog, tagged genericdialog, be added before the test looks it
		// up.
		ShadowLooper.idleMainLooper();
		assertFalse(main.isFinishing());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("genericdialog") != null);

		// the office completes the booking while the push link is down; the refresh fetches it
		PushChannel.close(app);
		standIn.server.state.completeBooking("bkg-502");
		menu(R.id.menu_button_force_refresh);
		main.findViewById(R.id.right_menu_drag_handle).performClick();
		BookingListContainerFragment lists = (BookingListContainerFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.booking_list_container_fragment);
		ListView history = (ListView) lists.getChildFragmentManager().findFragmentById(R.id.booking_list_history_container)
				.getView().findViewById(R.id.list);
		// The history grows from one row to two: the earlier completed booking plus bkg-502.
		Driver.waitFor("completed booking listed", () -> history.getAdapter().getCount() == 2);
	}

	private void open() {
		// setup takes the activity through create, start and resume before the drag handle is
		// tapped.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.left_menu_drag_handle).performClick();
	}

	/** Taps a root menu entry (Back has brought the root menu back). */
	private void menu(int entry) {
		// Idling before the tap lets a pending Back or fragment change land, and idling after lets
		// the tap's own change run.
		ShadowLooper.idleMainLooper();
		main.findViewById(entry).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Opens the list of the entry, whose first row has this title; taps the row; returns the row's subtitle. */
	private String pick(int entry, String title) {
		menu(entry);
		assertEquals(title, row(0, R.id.menu_entry_title));
		String subtitle = row(0, R.id.menu_entry_subtitle);
		// Taps row 0 with a null view and id 0, then idles so the next page or screen shows.
		menuList().performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		return subtitle;
	}

	private ListView menuList() {
		return (ListView) main.findViewById(R.id.menu_fragment_content_container).findViewById(R.id.menu_list);
	}

	private String row(int position, int field) {
		ListView list = menuList();
		// Builds a fresh row view for the position and reads its text, whether or not that row is
		// on screen.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(field)).getText().toString();
	}

	private String shown(int view) {
		// Searches only from the menu's content container, where each menu page is shown.
		return ((TextView) main.findViewById(R.id.menu_fragment_content_container).findViewById(view)).getText().toString();
	}

	/** The detail screen the menu started. */
	private Activity detail() {
		return Phone.open(DetailViewerActivity.class);
	}
}
