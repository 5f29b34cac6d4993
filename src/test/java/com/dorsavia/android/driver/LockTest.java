package com.dorsavia.android.driver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import android.content.Intent;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.Phone;
import com.dorsavia.android.driver.testing.StandIn;
import com.ridehail.driver.R;

public class LockTest extends AppTest {
	@ClassRule
	public static StandIn standIn = new StandIn();

	/**
	 * Launched with a driver signed in (and a GCM id): the main screen opens behind the lock; Back does
	 * not get past it (the main screen shows it again); Unlock asks for the PIN and the right one
	 * closes the lock.
	 */
	@Test
	public void signedInLaunchOpensBehindTheLockAndThePinUnlocks() {
		Phone.ready();
		WebnetApplication app = WebnetApplication.getInstance();
		Driver.signIn(app).setPin("1234");
		Robolectric.buildActivity(StartActivity.class).create();
		LockActivity lock = Phone.open(LockActivity.class);
		Intent main = Phone.next(MainActivity.class);
		lock.onBackPressed();
		assertTrue(lock.isFinishing());
		Robolectric.buildActivity(MainActivity.class, main).setup();

		lock = Phone.open(LockActivity.class);
		lock.findViewById(R.id.button_unlock).performClick();
		ShadowActivity.IntentForResult request = shadowOf(lock).getNextStartedActivityForResult();
		PinActivity pin = Robolectric.buildActivity(PinActivity.class, request.intent).setup().get();
		for (int button : new int[] { R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4, R.id.button_ok }) {
			pin.findViewById(button).performClick();
		}
		shadowOf(lock).receiveResult(request.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
		assertTrue(lock.isFinishing());
		assertFalse(app.isActivityLaunching());
	}
}
