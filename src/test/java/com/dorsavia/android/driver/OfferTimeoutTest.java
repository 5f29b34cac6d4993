package com.dorsavia.android.driver;


import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Bookings;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.StandIn;

/** The offer's countdown ends in the answer its mode asks for: 0 accepts, 10 declines, any other declines as the driver would. */
public class OfferTimeoutTest extends AppTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	@Test
	public void countdownEndAnswersByTheOffersMode() {
		WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
		Bookings.signIn(app, standIn);
		expire(app, "bkg-503", 10, " decline timeout-decline 0");
		expire(app, "bkg-503", 5, " decline user-decline 0");
		expire(app, "bkg-502", 0, " accept timeout-accept 0");
		Bookings.started(app, BookingDetailsActivity.class);
	}

	/** Offers the booking with a 2 s countdown, lets it run out, and waits for the answer at the server. */
	static void expire(WebnetApplication app, String pk, int mode, String answer) {
		BookingOfferActivity offer = Bookings.offer(app, standIn, pk, mode, 2);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Driver.waitFor("answer to mode " + mode, () -> Bookings.server(standIn, pk, "offer_log").endsWith(StandIn.DRIVER_PK + answer));
		Driver.waitFor("offer closed", offer::isFinishing);
	}
}
