package com.dorsavia.android.driver.core;

import org.junit.ClassRule;
import org.junit.Test;

import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.AssignedBooking;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.Phone;
import com.dorsavia.android.driver.testing.StandIn;
import com.google.gson.JsonObject;

/**
 * The office's pushes by GCM intents (manifest's GcmMessageReceiver): every type is stored,
 * acknowledged, counted and answered.
 */
public class GcmIntakeTest extends AppTest {
	@ClassRule
	public static StandIn standIn = new StandIn();

	private final WebnetApplication app = WebnetApplication.getInstance();

	@Test
	public void everyPushTypeIsTakenAcknowledgedCountedAndAnswered() {
		Phone.ready();
		AssignedBooking.assign(standIn, "bkg-502", "on_way_to_job");
		// sent while the driver is away: GCM hands them over once signed in, Pusher never does
		PushIntakeTest.Pushes sent = new PushIntakeTest.Pushes(standIn.server.state, false);
		Driver.signIn(app);
		for (JsonObject push : sent.sent()) {
			PushIntakeTest.gcm(app, push);
		}
		sent.checkTaken(app, "gcm");
	}
}
