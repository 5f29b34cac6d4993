package com.dorsavia.android.driver.helper;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.StandIn;
import com.ridehail.standin.DispatchState;

/**
 * A push sent by the stand-in arrives at PusherClient on the driver's channel and reaches
 * WebnetApplication.handlePusherMessage: the app answers the ping with its pong.
 */
public class PushChannelTest extends AppTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	private final WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();

	@Test
	public void pingPushIsAnsweredWithAPong() {
		Driver.signIn(app);
		Driver.waitFor("subscription to the driver's channel", () -> standIn.server.getPusher().isSubscribed(StandIn.DRIVER_PK));

		DispatchState state = standIn.server.state;
		String ping;
		synchronized (state) {
			ping = state.sendPing(StandIn.DRIVER_PK);
		}
		Driver.waitFor("pong", () -> {
			synchronized (state) {
				return state.pongs.containsKey(ping);
			}
		});
	}
}
