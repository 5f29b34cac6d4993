package com.dorsavia.android.driver.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.support.v4.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.dorsavia.android.driver.BookingDetailsActivity;
import com.dorsavia.android.driver.BookingOfferActivity;
import com.dorsavia.android.driver.MainActivity;
import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ridehail.driver.R;
import com.ridehail.standin.DispatchState;

/** Steps of the booking tests: a signed-in driver on the push channel, an offer on screen, an accepted booking. */
public final class Bookings {

	private Bookings() {
	}

	/** Signs the stand-in's driver in and waits until the push channel carries the office's pushes. */
	public static void signIn(WebnetApplication app, StandIn standIn) {
		Driver.signIn(app);
		Driver.waitFor("push channel", () -> standIn.server.getPusher().isSubscribed(StandIn.DRIVER_PK));
	}

	/** The office offers the booking; returns the offer screen the app opens for it. */
	public static BookingOfferActivity offer(WebnetApplication app, StandIn standIn, String pk, int mode, int timeout) {
		standIn.server.state.offerBooking(pk, StandIn.DRIVER_PK, mode, timeout);
		Intent intent = started(app, BookingOfferActivity.class);
		return Robolectric.buildActivity(BookingOfferActivity.class, intent).setup().get();
	}

	/** Offers the booking, taps Accept, and returns the details screen the app opens for it. */
	public static BookingDetailsActivity accept(WebnetApplication app, StandIn standIn, String pk) {
		tap(offer(app, standIn, pk, 10, 30).findViewById(R.id.button_ok));
		Intent intent = started(app, BookingDetailsActivity.class);
		assertEquals(pk, intent.getStringExtra("booking_id"));
		return Robolectric.buildActivity(BookingDetailsActivity.class, intent).setup().get();
	}

	/** Accepts the offer, sets off from its details and has the office report arrival and the passenger on board; returns the main screen. */
	public static MainActivity onBoard(WebnetApplication app, StandIn standIn, String pk) {
		return onBoard(app, standIn, pk, accept(app, standIn, pk));
	}

	/** Sets off from the accepted booking's details, then as above. */
	public static MainActivity onBoard(WebnetApplication app, StandIn standIn, String pk, BookingDetailsActivity details) {
		MainActivity main = onTheWay(app, details);
		ActiveBookingManager manager = ActiveBookingManager.getInstance(app);
		standIn.server.state.setArrived(pk);
		Driver.waitFor("arrived", () -> manager.getActivePhase() == 30);
		standIn.server.state.setPassengerOnBoard(pk);
		Driver.waitFor("passenger on board", () -> manager.getActivePhase() == 40);
		return main;
	}

	/** Taps "on the way" on the accepted booking's details; returns the main screen the app then opens. */
	public static MainActivity onTheWay(WebnetApplication app, BookingDetailsActivity details) {
		details.findViewById(R.id.button_on_the_way).performClick();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, started(app, MainActivity.class)).setup().get();
		Driver.waitFor("on the way", () -> ActiveBookingManager.getInstance(app).getActivePhase() == 20);
		return main;
	}

	/** The part the main screen's booking panel shows (null when none). */
	public static Fragment panel(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.booking_managing_fragment)
				.getChildFragmentManager().findFragmentById(R.id.booking_managing_container);
	}

	/** The office changes a field of the booking (the app is told by push). */
	public static void officeChanges(StandIn standIn, String pk, String field, String value) {
		JsonObject change = new JsonObject();
		change.addProperty(field, value);
		standIn.server.state.changeBooking(pk, change);
	}

	/** Office off-1 lets its drivers complete without trip details (before sign-in: the settings the app stores). */
	public static void noOverrides(StandIn standIn) {
		JsonObject settings = new JsonObject();
		for (String key : new String[] { "price", "distance", "duration" }) {
			settings.addProperty("allow_driver_override_" + key, false);
		}
		standIn.server.state.updateFleet("off-1", StandIn.DRIVER_PK, settings);
	}

	/** The shown app dialog (BaseActivity.createDialog) with this title or text, else null. */
	public static Dialog dialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			for (int id : new int[] { R.id.dialog_title, R.id.dialog_body }) {
				TextView view = (TextView) d.findViewById(id);
				if (d.isShowing() && view != null && text.equals(view.getText().toString())) {
					return d;
				}
			}
		}
		return null;
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** A finger's tap in the middle of the view (the offer's round buttons answer touches only). */
	public static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		}
	}

	/** The next activity the app starts, which must be of the given class. */
	public static Intent started(WebnetApplication app, Class<?> activity) {
		Intent[] next = new Intent[1];
		Driver.waitFor(activity.getSimpleName(), () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(activity.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** A server-side field of the booking (status, driver, offer log ...), read under the state's lock. */
	public static String server(StandIn standIn, String pk, String field) {
		DispatchState state = standIn.server.state;
		synchronized (state) {
			JsonElement e = state.bookingSnapshot(pk).get(field);
			return e == null || e.isJsonNull() ? null : e.getAsString();
		}
	}
}
