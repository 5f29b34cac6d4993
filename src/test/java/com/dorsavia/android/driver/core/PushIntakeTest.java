package com.dorsavia.android.driver.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Vibrator;

import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.database.DbCursor;
import com.dorsavia.android.driver.model.MessageData;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.model.PushMessageData;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.AssignedBooking;
import com.dorsavia.android.driver.testing.Background;
import com.dorsavia.android.driver.testing.Bookings;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.Phone;
import com.dorsavia.android.driver.testing.StandIn;
import com.dorsavia.android.driver.testing.StartedServices;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pusher.java_websocket.WebSocket;
import com.ridehail.driver.R;
import com.ridehail.standin.DispatchState;

/**
 * The office's pushes by the Pusher link: every type is stored, acknowledged (all but ping and
 * settings), counted and answered, sounding as it should; a push is taken once whichever channel
 * brings it; the link lost with the network is rebuilt on CONNECTIVITY_CHANGE when it returns.
 */
public class PushIntakeTest extends AppTest {
	@ClassRule
	public static StandIn standIn = new StandIn();

	private final WebnetApplication app = WebnetApplication.getInstance();

	@Test
	public void everyPushTypeIsTakenAcknowledgedCountedAndAnswered() {
		Phone.ready();
		AssignedBooking.assign(standIn, "bkg-502", "on_way_to_job");
		Bookings.signIn(app, standIn);
		Pushes sent = new Pushes(standIn.server.state, true);
		sent.checkTaken(app, "pusher");
		// the offer (taken at once), the changed booking and the message sounded; offer and message vibrate
		ShadowSoundPool sounds = shadowOf(WebnetApplication.soundPool);
		for (int sound : new int[] { R.raw.booking_notification, R.raw.booking_update, R.raw.message_new }) {
			assertTrue(app.getResources().getResourceEntryName(sound), sounds.wasResourcePlayed(sound));
		}
		assertArrayEquals(new long[] { 0, 250, 150, 250, 150, 250, 150 },
				shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
	}

	@Test
	public void aPushIsTakenOnceWhicheverChannelBringsIt() {
		Phone.ready();
		Bookings.signIn(app, standIn);
		DispatchState office = standIn.server.state;
		int counted = Pushes.count(office, "message");
		JsonObject push = office.sendMessage("off-1", StandIn.DRIVER_PK, "Same words", null);
		Pushes.waitCounted(office, "message", counted + 1);
		gcm(app, push);
		Pushes.waitCounted(office, "message", counted + 2);
		assertEquals("[message ok pusher, message duplicate gcm]", taken(app).toString());
		// the same words sent again are a new message
		office.sendMessage("off-1", StandIn.DRIVER_PK, "Same words", null);
		Pushes.waitCounted(office, "message", counted + 3);
		assertEquals(2, MessageData.loadAll(DriverStateManager.getInstance(app).getDriverId()).size());
		synchronized (office) {
			assertEquals("ok", office.pushes.get(office.pushes.size() - 2).get("confirmed").getAsString());
			assertEquals("ok", office.pushes.get(office.pushes.size() - 1).get("confirmed").getAsString());
		}
		// a message without text is kept, its text "???"
		office.sendMessage("off-1", StandIn.DRIVER_PK, null, null);
		Pushes.waitCounted(office, "message", counted + 4);
		List<String> texts = new ArrayList<>();
		for (Object m : MessageData.loadAll(DriverStateManager.getInstance(app).getDriverId())) {
			texts.add(((MessageData) m).getText());
		}
		assertTrue(texts.toString(), texts.contains("???"));
	}

	@Test
	public void theLinkLostWithTheNetworkIsRebuiltWhenItReturns() {
		Phone.ready();
		Bookings.signIn(app, standIn);
		setOnline(false);
		for (WebSocket link : standIn.server.getPusher().connections()) {
			link.close();
		}
		Driver.waitFor("link lost", () -> !standIn.server.getPusher().isSubscribed(StandIn.DRIVER_PK));
		Background.settle();
		assertFalse(WebnetApplication.isConnected());
		assertFalse(standIn.server.getPusher().isSubscribed(StandIn.DRIVER_PK));
		setOnline(true);
		Driver.waitFor("link rebuilt", () -> standIn.server.getPusher().isSubscribed(StandIn.DRIVER_PK));
	}

	private void setOnline(boolean online) {
		Phone.setOnline(online);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** A push of every type from the office, and the checks that the app took each. */
	static class Pushes {
		final DispatchState office;
		final int first;
		final Map<String, Integer> countedBefore = new HashMap<>();
		final List<String> types = new ArrayList<>();
		final String ping;
		final String locationRequest;

		/**
		 * Sends them; bkg-502 must be the driver's, bkg-503 free. On the Pusher link (byPusher) the
		 * offer is taken before the office changes it.
		 */
		Pushes(DispatchState office, boolean byPusher) {
			this.office = office;
			String driver = StandIn.DRIVER_PK;
			for (String type : new String[] { "message", "ping", "location-request", "update-driver-settings", "office-stage",
					"update-fleet", "booking", "updated-booking", "cancelled-booking", "completed-booking" }) {
				types.add(type);
				countedBefore.put(type, count(office, type));
			}
			first = office.pushes.size();
			office.sendMessage("off-1", driver, "Please call the office", null);
			ping = office.sendPing(driver);
			locationRequest = office.requestLocation(driver);
			JsonObject tracking = new JsonObject();
			tracking.addProperty("frequency", 7);
			office.changeSettings(driver, tracking);
			office.setOfficeStage("off-3", driver, "hunting");
			office.updateFleet("off-1", driver, null);
			office.offerBooking("bkg-503", driver, 20, 30);
			if (byPusher) {
				Driver.waitFor("offer taken", () -> office.bookingSnapshot("bkg-503").get("driver_pk").isJsonPrimitive());
			}
			JsonObject change = new JsonObject();
			change.addProperty("extra_instructions", "Side door");
			office.changeBooking("bkg-503", change);
			office.cancelBooking("bkg-503");
			office.completeBooking("bkg-502");
		}

		List<JsonObject> sent() {
			synchronized (office) {
				return new ArrayList<>(office.pushes.subList(first, office.pushes.size()));
			}
		}

		/** Each counted once, stored "ok" from the channel, acknowledged unless ping or settings; ping, location, settings and invitation answered. */
		void checkTaken(WebnetApplication app, String channel) {
			for (String type : types) {
				waitCounted(office, type, countedBefore.get(type) + 1);
			}
			List<String> taken = taken(app);
			for (String type : types) {
				// the office's own two keep the status "new" (their branches never save "ok")
				boolean own = type.equals("office-stage") || type.equals("update-fleet");
				assertTrue(type + " in " + taken, taken.contains(type + (own ? " new " : " ok ") + channel));
			}
			for (JsonObject push : sent()) {
				String type = push.get("type").getAsString();
				boolean acknowledged = !type.equals("ping") && !type.equals("update-driver-settings");
				assertEquals(type, acknowledged ? "ok" : null, push.has("confirmed") ? push.get("confirmed").getAsString() : null);
			}
			Driver.waitFor("pong, location, settings and invitation", () -> {
				synchronized (office) {
					return office.pongs.containsKey(ping) && !office.locationRequests.get(locationRequest).isJsonNull()
							&& DriverStateManager.getInstance(app).getDriverProfile().getTrackingFrequency() == 7
							&& OfficeData.findByDriverAndPk(DriverStateManager.getInstance(app).getDriverId(), "off-3") != null;
				}
			});
			assertEquals("Please call the office",
					((MessageData) MessageData.loadAll(DriverStateManager.getInstance(app).getDriverId()).get(0)).getText());
		}

		static int count(DispatchState office, String type) {
			synchronized (office) {
				Integer n = office.pushCounts.get(type);
				return n == null ? 0 : n;
			}
		}

		/** Waits until the app has counted this many pushes of the type (its last step of taking one), running the services it starts. */
		static void waitCounted(DispatchState office, String type, int count) {
			Driver.waitFor(count + " " + type + " counted", () -> {
				StartedServices.run();
				return count(office, type) == count;
			});
			StartedServices.run();
		}
	}

	/** Delivers the push as GCM does: an intent of string extras to the manifest's receiver. */
	static void gcm(WebnetApplication app, JsonObject push) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		for (Map.Entry<String, JsonElement> e : push.entrySet()) {
			intent.putExtra(e.getKey(), e.getValue().getAsString());
		}
		app.sendBroadcast(intent);
	}

	/** The pushes the app stored, oldest first, as "type status channel". */
	static List<String> taken(WebnetApplication app) {
		List<String> taken = new ArrayList<>();
		DbCursor rows = PushMessageData.queryByUser(DriverStateManager.getInstance(app).getDriverId());
		Cursor c = rows.getCursor();
		while (c.moveToNext()) {
			PushMessageData push = new PushMessageData(c);
			taken.add(0, push.getType() + " " + push.getStatus() + " " + push.getChannel());
		}
		rows.close();
		return taken;
	}
}
