/*
 * Checks the PIN screen that opens when an account with a PIN is picked on the accounts screen.
 * pickAccountWithPin saves an account with PIN "1234", taps it in the list and rebuilds the
 * started PinActivity from the captured intent. The tests then press Cancel, Back, a right PIN or
 * a wrong PIN. Robolectric does not hand a finished activity's result back to its caller, so the
 * test delivers each result to the accounts screen itself.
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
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

public class PinTest extends AppTest {
	@ClassRule
	public static StandIn standIn = new StandIn();

	/**
	 * Set by pickAccountWithPin so that the test can deliver PIN results back to this screen.
	 */
	private AccountsActivity accounts;
	/**
	 * The captured start request; its intent is reused to rebuild the PIN screen after each
	 * attempt finishes it.
	 */
	private ShadowActivity.IntentForResult request;

	/** An account with a PIN asks for it: Cancel and Back return without signing in, the right PIN signs in. */
	@Test
	public void rightPinSignsInCancelAndBackDoNot() {
		DriverStateManager manager = DriverStateManager.getInstance(WebnetApplication.getInstance());
		PinActivity pin = pickAccountWithPin();
		pin.findViewById(R.id.button_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pin).getResultCode());
		// Delivers the cancel to the accounts screen as the platform would.
		shadowOf(accounts).receiveResult(request.intent, Activity.RESULT_CANCELED, shadowOf(pin).getResultIntent());

		// The cancelled screen has finished, so a fresh one is built from the same intent.
		pin = Robolectric.buildActivity(PinActivity.class, request.intent).setup().get();
		pin.onBackPressed();
		assertTrue(pin.isFinishing());
		// Back leaves no result intent, which is why null is delivered on the next line.
		assertNull(shadowOf(pin).getResultIntent());
		shadowOf(accounts).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		// Neither Cancel nor Back may have started a sign-in.
		assertTrue(manager.isLoggedOut());

		pin = Robolectric.buildActivity(PinActivity.class, request.intent).setup().get();
		// Matches the "1234" saved in pickAccountWithPin.
		enter(pin, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4);
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
		shadowOf(accounts).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(pin).getResultIntent());
		// Sign-in runs in the background, so the test polls for it.
		Driver.waitFor("sign-in", manager::isLoggedIn);
		Phone.next(MainActivity.class);
	}

	/** A wrong PIN shows the wrong-PIN dialog and clears the entry; the screen stays. */
	@Test
	public void wrongPinShowsTheDialogAndClearsTheEntry() {
		PinActivity pin = pickAccountWithPin();
		// Same length as the saved PIN, so enter's four-asterisk check still holds, but the last
		// two digits are swapped.
		enter(pin, R.id.button_1, R.id.button_2, R.id.button_4, R.id.button_3);
		assertNotNull(pin.getSupportFragmentManager().findFragmentByTag("dialog"));
		assertEquals("", ((TextView) pin.findViewById(R.id.pin)).getText().toString());
		assertFalse(pin.isFinishing());
	}

	private PinActivity pickAccountWithPin() {
		Phone.ready();
		Driver.registerDevice(WebnetApplication.getInstance());
		// The account row that the list will show, with its PIN.
		new DriverProfileData().setLogin(StandIn.LOGIN).setRefreshToken(StandIn.REFRESH_TOKEN).setPin("1234").saveToDatabase();
		accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		accounts.findViewById(R.id.button_account_list).performClick();
		// Lets the list filled by the button's click appear before an item is clicked.
		ShadowLooper.idleMainLooper();
		// Row 0 is the only account saved.
		shadowOf((ListView) accounts.findViewById(R.id.account_list)).performItemClick(0);
		request = shadowOf(accounts).getNextStartedActivityForResult();
		assertEquals(PinActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(1, request.requestCode);
		return Robolectric.buildActivity(PinActivity.class, request.intent).setup().get();
	}

	/**
	 * Expects exactly four digits: the field must mask them as "****" before OK is pressed.
	 */
	private static void enter(PinActivity pin, int... buttons) {
		for (int button : buttons) {
			pin.findViewById(button).performClick();
		}
		assertEquals("****", ((TextView) pin.findViewById(R.id.pin)).getText().toString());
		pin.findViewById(R.id.button_ok).performClick();
		// Runs the work that OK posts, such as the result or the wrong-PIN dialog.
		ShadowLooper.idleMainLooper();
	}
}
