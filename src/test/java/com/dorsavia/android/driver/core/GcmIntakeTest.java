package com.dorsavia.android.driver.core;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.AssignedBooking;
import com.dorsavia.android.driver.testing.Background;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.Phone;
import com.dorsavia.android.driver.testing.StandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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

		// a fleet push for an office the server no longer has: its fetch fails, and each listener takes the event without an office
		JsonObject fleet = sent.sent().stream().filter(p -> "update-fleet".equals(p.get("type").getAsString())).findFirst().get();
		JsonObject gone = new JsonParser().parse(fleet.toString()).getAsJsonObject();
		gone.addProperty("office_pk", "off-9");
		PushIntakeTest.gcm(app, gone);
		Background.settle();
		assertEquals(0, ShadowLog.getLogsForTag("Event").stream().filter(log -> log.type == Log.ERROR).count());
	}
}
