/*
 * Robolectric test of the service notification's tap target. After sign-in it builds the next
 * started service as CoreService, starts it, takes notification 1 and replays the intent saved in
 * its content PendingIntent through RedirectorActivity. The same intent is replayed after a
 * sign-out to reach the other branch.
 */
package com.dorsavia.android.driver;

import static org.robolectric.Shadows.shadowOf;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.service.CoreService;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.Phone;
import com.dorsavia.android.driver.testing.StandIn;

public class NotificationTapTest extends AppTest {
	@ClassRule
	public static StandIn standIn = new StandIn();

	/** The signed-in driver's service notification opens the main screen; with nobody signed in, the splash. */
	@Test
	public void tapOpensTheMainScreenWhenSignedInElseTheSplash() {
		WebnetApplication app = WebnetApplication.getInstance();
		Phone.ready();
		Driver.signIn(app);
		// startCommand(0, 1) passes flags 0 and start id 1; the notification is then read under id
		// 1.
		Robolectric.buildService(CoreService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		Robolectric.buildActivity(RedirectorActivity.class, tap).create();
		Phone.next(MainActivity.class);

		DriverStateManager manager = DriverStateManager.getInstance(app);
		manager.logout(true);
		// Waiting for isLoggedOut makes the second tap run with nobody signed in.
		Driver.waitFor("sign-out", manager::isLoggedOut);
		Robolectric.buildActivity(RedirectorActivity.class, tap).create();
		Phone.next(SplashActivity.class);
	}
}
