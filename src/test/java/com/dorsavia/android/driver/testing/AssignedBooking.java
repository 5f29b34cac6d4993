package com.dorsavia.android.driver.testing;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.ridehail.standin.DispatchState;

/**
 * A booking the driver already holds on the server (offered, accepted and moved on to a phase there,
 * as from an earlier session), so that the sign-in restores it as the active booking.
 */
public final class AssignedBooking {

	private AssignedBooking() {
	}

	/** Offers the seeded booking to the seeded driver, accepts it and moves it on to the named phase. */
	public static void assign(StandIn standIn, String bookingPk, String... phaseNames) {
		DispatchState state = standIn.server.state;
		Map<String, String> form = new HashMap<>();
		form.put("grant_type", "refresh_token");
		form.put("refresh_token", StandIn.REFRESH_TOKEN);
		JsonObject driver = state.driverByToken(state.refreshSession(form).get("access_token").getAsString());
		state.offerBooking(bookingPk, StandIn.DRIVER_PK, 10, 30);
		state.answerOffer(driver, bookingPk, true, new JsonObject());
		for (String phase : phaseNames) {
			JsonObject body = new JsonObject();
			body.addProperty("status", phase);
			state.setBookingPhase(driver, bookingPk, body);
		}
	}
}
