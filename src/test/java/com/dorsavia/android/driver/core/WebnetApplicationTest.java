/*
 * Checks that the application Robolectric starts is the one the static getInstance returns, and
 * that each of its four manager fields holds the same object as that manager's getInstance for
 * this application, so code that reaches a manager either way shares one instance. It also
 * requires the session and location helpers to exist and Play services to be reported available.
 */
package com.dorsavia.android.driver.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.async.OfficeManager;
import com.dorsavia.android.driver.helper.PusherClient;
import com.dorsavia.android.driver.testing.AppTest;

public class WebnetApplicationTest extends AppTest {

	@Test
	public void onCreateCreatesAndJoinsTheManagers() {
		WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
		assertSame(app, WebnetApplication.getInstance());
		assertSame(DriverStateManager.getInstance(app), app.loginStore);
		assertSame(ActiveBookingManager.getInstance(app), app.syncManager);
		assertSame(OfficeManager.getInstance(app), app.officeManager);
		assertSame(PusherClient.getInstance(app), app.pusherClient);
		assertNotNull(WebnetApplication.getSessionHelper());
		assertNotNull(WebnetApplication.getLocationHelper());
		assertTrue(WebnetApplication.isPlayServicesAvailable());
	}
}
