/*
 * Stand-in for the dispatch server's data and rules (the real server cannot be had): the state it
 * keeps in memory (drivers with tokens, status, settings and vehicles, offices with each driver's
 * stage, bookings with phases and offers, messages, pings, pushes), the answer to every call of the
 * driver API (computed from that state) and the office's side
 * (offer, message, cancel, complete, change, phases, ping, settings, stage, fleet, location request).
 * Plain JVM: JDK + gson only.
 */
package com.ridehail.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DispatchState {

	/** A refused call: HTTP code, the reply's "status", message text and optional "error". */
	public static class ApiError extends RuntimeException {
		final int code;
		final String status, error;

		ApiError(int code, String status, String text, String error) {
			super(text);
			this.code = code;
			this.status = status;
			this.error = error;
		}
	}

	static ApiError notFound() {
		return new ApiError(404, "Not Found", "Not found", null);
	}

	static ApiError conflict(String text) {
		return new ApiError(409, "Conflict", text, null);
	}

	static ApiError badRequest(String text) {
		return new ApiError(400, "Bad Request", text, null);
	}

	static final class Booking {
		String pk, driverPk, offeredTo;
		JsonObject json;
		int phase, offerMode, offerTimeout;
		Integer reasonId, overDuration;
		Double overPrice, overDistance;
		boolean confirmedByDriver;
		final List<String> offerLog = new ArrayList<>();
	}

	/** Phase codes of BookingData.applyStatus and their wire names (75 "deallocated" is ours). */
	static final Map<Integer, String> PHASE_NAMES = new LinkedHashMap<>();
	/** Allowed old phases per new phase, as in ActiveBookingManager.applyPhaseChange. */
	static final Map<Integer, List<Integer>> TRANSITIONS = new HashMap<>();
	static final Map<String, List<Integer>> FILTERS = new HashMap<>();
	static final List<String> STAGES = Arrays.asList("none", "joined", "joining", "hunting");
	/** The driver's side of a stage change: action, stage before, stage after. */
	static final String[][] STAGE_MOVES = {{"request", "none", "joining"}, {"leave", "joined", "none"},
		{"cancel", "joining", "none"}, {"accept", "hunting", "joined"}, {"deny", "hunting", "none"}};

	static {
		Object[] names = {10, "dispatched", 15, "confirmed", 20, "on_way_to_job", 30, "arrived_waiting",
			40, "passenger_on_board", 45, "drop", 55, "pending", 70, "rejected", 75, "deallocated",
			80, "cancelled", 100, "completed", 110, "failed_payment"};
		for (int i = 0; i < names.length; i += 2) {
			PHASE_NAMES.put((Integer) names[i], (String) names[i + 1]);
		}
		int[][] moves = {{20, 15}, {30, 20}, {40, 20, 30}, {45, 40}, {55, 40, 45}, {70, 20, 30}, {75, 15, 20, 30},
			{100, 40, 45, 110}, {110, 40, 45}};
		for (int[] m : moves) {
			List<Integer> from = new ArrayList<>();
			for (int i = 1; i < m.length; i++) {
				from.add(m[i]);
			}
			TRANSITIONS.put(m[0], from);
		}
		FILTERS.put("active", Arrays.asList(15, 20, 30, 40, 45, 55));
		FILTERS.put("completed", Arrays.asList(100, 110));
		FILTERS.put("cancelled", Arrays.asList(80, 70));
	}

	/** Drivers by pk, each its seed object plus access_token, status, online, device, last_location. */
	final Map<String, JsonObject> drivers = new LinkedHashMap<>();
	final Map<String, JsonObject> offices = new LinkedHashMap<>();
	final Map<String, Booking> bookings = new LinkedHashMap<>();
	final JsonObject tariff;
	/** Every push sent, with "confirmed" set to the app's status once it confirms it. */
	public final List<JsonObject> pushes = new ArrayList<>();
	public final Map<String, Integer> pushCounts = new HashMap<>();
	public final List<JsonObject> messages = new ArrayList<>();
	final Map<String, Long> pingsSent = new HashMap<>();
	/** Ping token to round trip in ms, once the pong came. */
	public final Map<String, Long> pongs = new HashMap<>();
	/** Location request url to the location posted for it (JsonNull until answered). */
	public final Map<String, JsonElement> locationRequests = new LinkedHashMap<>();
	PusherStandIn pusher;
	String apiBase = "";
	private long lastCreation;
	private int seq;

	public DispatchState(JsonObject seed) {
		seed = copy(seed);
		tariff = seed.getAsJsonObject("tariff");
		for (JsonElement e : seed.getAsJsonArray("offices")) {
			offices.put(str(e, "pk"), e.getAsJsonObject());
		}
		for (JsonElement e : seed.getAsJsonArray("drivers")) {
			drivers.put(str(e, "pk"), e.getAsJsonObject());
		}
		for (JsonElement e : seed.getAsJsonArray("bookings")) {
			JsonObject j = e.getAsJsonObject();
			Booking b = new Booking();
			b.pk = str(j, "pk");
			b.phase = phaseOf(str(j.remove("current_status"), null));
			b.driverPk = str(j.remove("driver_pk"), null);
			if (j.has("pickup_in_minutes")) {
				Instant at = Instant.now().plus(j.remove("pickup_in_minutes").getAsLong(), ChronoUnit.MINUTES);
				j.addProperty("pickup_time", rfc3339(at.truncatedTo(ChronoUnit.MINUTES)));
			}
			b.json = j;
			measure(b);
			bookings.put(b.pk, b);
		}
	}

	// ---------------------------------------------------------------- helpers

	/** A member of an object as a string (null when absent or null); with key null, e itself. */
	static String str(JsonElement e, String key) {
		JsonElement v = key == null || e == null ? e : e.getAsJsonObject().get(key);
		return v == null || v.isJsonNull() ? null : v.getAsString();
	}

	static Double num(JsonElement e, String key) {
		JsonElement v = e == null ? null : e.getAsJsonObject().get(key);
		return v == null || v.isJsonNull() ? null : v.getAsDouble();
	}

	/** An object of key/value pairs; values are JSON elements, strings, numbers or booleans; nulls are left out. */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v == null) {
				continue;
			}
			o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v
				: v instanceof Number ? new JsonPrimitive((Number) v)
				: v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
		}
		return o;
	}

	static JsonObject ok(Object... kv) {
		JsonObject o = obj(kv);
		o.addProperty("status", "OK");
		return o;
	}

	static JsonObject parse(String json) {
		return new JsonParser().parse(json).getAsJsonObject();
	}

	static JsonObject copy(JsonElement e) {
		return parse(e.toString());
	}

	static String rfc3339(Instant t) {
		return t.truncatedTo(ChronoUnit.MILLIS).toString();
	}

	static int phaseOf(String name) {
		for (Map.Entry<Integer, String> e : PHASE_NAMES.entrySet()) {
			if (e.getValue().equals(name)) {
				return e.getKey();
			}
		}
		throw badRequest("Unknown booking status: " + name);
	}

	static <T> T found(T o) {
		if (o == null) {
			throw notFound();
		}
		return o;
	}

	/** The driver owning this access token; anything else is refused with 401. */
	public synchronized JsonObject driverByToken(String token) {
		for (JsonObject d : drivers.values()) {
			if (token != null && token.equals(str(d, "access_token"))) {
				return d;
			}
		}
		throw new ApiError(401, "Unauthorized", "Invalid or expired access token", null);
	}

	/** The access token issued last to the driver (null before the first refresh). */
	public synchronized String accessToken(String driverPk) {
		return str(found(drivers.get(driverPk)), "access_token");
	}

	static String stageOf(JsonObject driver, String officePk) {
		String s = str(driver.getAsJsonObject("office_stages"), officePk);
		return s == null ? "none" : s;
	}

	// ---------------------------------------------------------------- geometry and fare

	static double km(JsonElement a, JsonElement b) {
		double lat1 = num(a, "lat"), lng1 = num(a, "lng"), lat2 = num(b, "lat"), lng2 = num(b, "lng");
		double h = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
			* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	/** A polyline through the points ({lat,lng}), with a point at least every route_step_m metres. */
	public JsonArray route(List<JsonObject> points) {
		JsonArray out = new JsonArray();
		double step = tariff.get("route_step_m").getAsDouble() / 1000.0;
		for (int i = 0; i < points.size(); i++) {
			JsonObject p = points.get(i);
			if (i > 0) {
				JsonObject a = points.get(i - 1);
				int n = (int) Math.min(1000, Math.ceil(km(a, p) / step));
				for (int k = 1; k < n; k++) {
					out.add(obj("lat", num(a, "lat") + (num(p, "lat") - num(a, "lat")) * k / n,
						"lng", num(a, "lng") + (num(p, "lng") - num(a, "lng")) * k / n));
				}
			}
			out.add(p);
		}
		return out;
	}

	/** Distance (km along the stops) and duration (at the tariff's average speed) of a booking. */
	void measure(Booking b) {
		List<JsonElement> stops = new ArrayList<>();
		stops.add(b.json.get("pickup_location"));
		if (b.json.has("way_points")) {
			for (JsonElement w : b.json.getAsJsonArray("way_points")) {
				stops.add(w);
			}
		}
		if (b.json.has("dropoff_location")) {
			stops.add(b.json.get("dropoff_location"));
		}
		double total = 0;
		for (int i = 1; i < stops.size(); i++) {
			total += km(stops.get(i - 1).getAsJsonObject().get("location"), stops.get(i).getAsJsonObject().get("location"));
		}
		b.json.add("distance", obj("km", Math.round(total * 100) / 100.0));
		b.json.add("duration", obj("seconds", Math.round(total / tariff.get("average_speed_kmh").getAsDouble() * 3600)));
	}

	/** The tariff: base + per km + per minute, never below the minimum; two decimals. */
	public double fare(double km, double seconds) {
		double f = tariff.get("base").getAsDouble() + km * tariff.get("per_km").getAsDouble()
			+ seconds / 60.0 * tariff.get("per_minute").getAsDouble();
		return Math.round(Math.max(f, tariff.get("minimum").getAsDouble()) * 100) / 100.0;
	}

	/** The booking as the driver reads it, with its computed status, driver, price and offer. */
	JsonObject bookingJson(Booking b) {
		JsonObject j = copy(b.json);
		j.addProperty("current_status", PHASE_NAMES.get(b.phase));
		j.addProperty("driver_pk", b.driverPk != null ? b.driverPk : b.offeredTo);
		double price = b.overPrice != null ? b.overPrice
			: fare(b.overDistance != null ? b.overDistance : num(j.get("distance"), "km"),
				b.overDuration != null ? b.overDuration : num(j.get("duration"), "seconds"));
		double extras = 0;
		for (JsonElement e : j.has("extras") ? j.getAsJsonArray("extras") : new JsonArray()) {
			extras += num(e, "price") == null ? 0 : num(e, "price");
		}
		j.addProperty("price", price);
		j.addProperty("total_price", Math.round((price + extras) * 100) / 100.0);
		JsonObject office = offices.get(str(j.get("office"), "pk"));
		if (office != null) {
			j.addProperty("currency", str(office.get("settings"), "currency"));
		}
		if (b.overPrice != null) j.addProperty("overridden_price", b.overPrice);
		if (b.overDistance != null) j.addProperty("overridden_distance", b.overDistance);
		if (b.overDuration != null) j.addProperty("overridden_duration", b.overDuration);
		if (b.offeredTo != null) {
			j.add("param", obj("mode", b.offerMode == 20 ? "auto-accept" : b.offerMode == 0 ? "timeout-accept" : "timeout-decline",
				"timeout", b.offerTimeout));
		}
		return j;
	}

	JsonObject officeJson(String officePk, JsonObject driver) {
		JsonObject j = copy(found(offices.get(officePk)));
		j.addProperty("driver_stage", stageOf(driver, officePk));
		return j;
	}

	// ---------------------------------------------------------------- driver API

	/** A new access token for a known refresh token; the driver's previous access token dies. */
	public synchronized JsonObject refreshSession(Map<String, String> form) {
		if (!"refresh_token".equals(form.get("grant_type"))) {
			throw new ApiError(400, "Bad Request", "Unsupported grant type", "unsupported_grant_type");
		}
		for (JsonObject d : drivers.values()) {
			if (str(d, "refresh_token").equals(form.get("refresh_token"))) {
				d.addProperty("access_token", UUID.randomUUID().toString().replace("-", ""));
				return ok("access_token", str(d, "access_token"), "token_type", "bearer");
			}
		}
		throw new ApiError(401, "Unauthorized", "Unknown refresh token", "access_denied");
	}

	public synchronized JsonObject getDriverProfile(JsonObject d) {
		return ok("driver", obj("pk", d.get("pk"), "username", d.get("username"), "name", d.get("name"),
			"email", d.get("email"), "tracking_entity_id", d.get("tracking_entity_id")));
	}

	public synchronized JsonObject getDriverSettings(JsonObject d) {
		return ok("tracking", copy(d.get("tracking")));
	}

	public synchronized JsonObject getVehicles(JsonObject d) {
		return ok("vehicles", new JsonParser().parse(d.get("vehicles").toString()));
	}

	/** Offices whose stage for this driver is one of the comma-separated stages and whose name has the text. */
	public synchronized JsonObject getOffices(JsonObject d, String stages, String search) {
		JsonArray out = new JsonArray();
		for (String pk : offices.keySet()) {
			JsonObject j = officeJson(pk, d);
			if ((stages == null || Arrays.asList(stages.split(",")).contains(str(j, "driver_stage")))
				&& (search == null || str(j, "name").toLowerCase().contains(search.trim().toLowerCase()))) {
				out.add(j);
			}
		}
		return ok("offices", out);
	}

	/** Sets a driver property the app reports: device (registration id), online. */
	public synchronized JsonObject setDriver(JsonObject d, String key, Object value) {
		d.add(key, obj("v", value).get("v"));
		return ok();
	}

	public synchronized JsonObject setStatus(JsonObject d, JsonObject body) {
		Double s = num(body, "status");
		if (s == null || s < 1 || s > 4) {
			throw badRequest("Unknown driver status: " + str(body, "status"));
		}
		return setDriver(d, "status", s.intValue());
	}

	/** The driver's bookings in the phases of the comma-separated filters. */
	public synchronized JsonObject getBookings(JsonObject d, String filter) {
		List<Integer> phases = new ArrayList<>();
		for (String f : (filter == null ? "active" : filter).split(",")) {
			phases.addAll(found(FILTERS.get(f.trim())));
		}
		JsonArray out = new JsonArray();
		for (Booking b : bookings.values()) {
			if (str(d, "pk").equals(b.driverPk) && phases.contains(b.phase)) {
				out.add(bookingJson(b));
			}
		}
		return ok("bookings", out);
	}

	/** A booking assigned to or offered to this driver; any other is not found. */
	Booking visible(JsonObject d, String pk) {
		Booking b = found(bookings.get(pk));
		if (!str(d, "pk").equals(b.driverPk) && !str(d, "pk").equals(b.offeredTo)) {
			throw notFound();
		}
		return b;
	}

	public synchronized JsonObject getBooking(JsonObject d, String pk) {
		return ok("booking", bookingJson(visible(d, pk)));
	}

	/** Accept makes the offered booking the driver's (confirmed); decline withdraws the offer. */
	public synchronized JsonObject answerOffer(JsonObject d, String pk, boolean accept, JsonObject body) {
		Booking b = found(bookings.get(pk));
		String driverPk = str(d, "pk");
		if (!driverPk.equals(b.offeredTo)) {
			if (!accept) {
				throw notFound();
			}
			throw conflict(b.driverPk != null ? "Booking already taken" : "Booking is not offered to you");
		}
		b.offerLog.add(driverPk + (accept ? " accept " : " decline ") + str(body, "action") + " " + str(body, "seconds_left"));
		b.offeredTo = null;
		if (accept) {
			b.driverPk = driverPk;
			b.phase = 15;
		}
		return ok();
	}

	/** A phase change by name, checked against TRANSITIONS; deallocated unassigns the driver. */
	public synchronized JsonObject setBookingPhase(JsonObject d, String pk, JsonObject body) {
		Booking b = found(bookings.get(pk));
		if (!str(d, "pk").equals(b.driverPk)) {
			throw notFound();
		}
		int phase = phaseOf(str(body, "status"));
		if (phase != b.phase) {
			List<Integer> from = TRANSITIONS.get(phase);
			if (from == null || !from.contains(b.phase)) {
				throw conflict("Cannot change booking from " + PHASE_NAMES.get(b.phase) + " to " + PHASE_NAMES.get(phase));
			}
			b.phase = phase;
			b.reasonId = num(body, "reason_id") == null ? null : num(body, "reason_id").intValue();
			if (phase == 75) {
				b.driverPk = null;
			}
		}
		return ok();
	}

	/** Stores extras and overrides; the reply's booking has the total computed again. */
	public synchronized JsonObject updateBooking(JsonObject d, String pk, JsonObject body) {
		Booking b = visible(d, pk);
		if (body.has("extras") && body.get("extras").isJsonArray()) {
			b.json.add("extras", body.get("extras"));
		}
		b.overPrice = num(body, "overridden_price");
		b.overDistance = num(body, "overridden_distance");
		b.overDuration = num(body, "overridden_duration") == null ? null : num(body, "overridden_duration").intValue();
		b.confirmedByDriver = body.has("confirm") && body.get("confirm").getAsBoolean();
		return getBooking(d, pk);
	}

	/** Keeps the driver's distance and duration given and quotes the tariff for them (else the booking's own). */
	public synchronized JsonObject updateFare(JsonObject d, String pk, JsonObject body) {
		Booking b = visible(d, pk);
		Double km = num(body.get("distance"), "km"), s = num(body.get("duration"), "seconds");
		b.overDistance = km != null ? km : b.overDistance;
		b.overDuration = s != null ? Integer.valueOf(s.intValue()) : b.overDuration;
		km = km != null ? km : num(b.json.get("distance"), "km");
		s = s != null ? s : num(b.json.get("duration"), "seconds");
		return ok("fare", obj("total_cost", fare(km, s), "distance", obj("km", km), "duration", obj("raw_duration", s.intValue())));
	}

	public synchronized JsonObject getOffice(JsonObject d, String pk) {
		return ok("office", officeJson(pk, d));
	}

	/** request, leave, cancel, accept (an invitation) or deny, each allowed from one stage. */
	public synchronized JsonObject officeAction(JsonObject d, String pk, String action) {
		String stage = stageOf(d, pk);
		JsonObject office = found(offices.get(pk));
		for (String[] m : STAGE_MOVES) {
			if (m[0].equals(action)) {
				if (!m[1].equals(stage)) {
					throw conflict("Cannot " + action + ": your stage with " + str(office, "name") + " is " + stage);
				}
				d.getAsJsonObject("office_stages").addProperty(pk, m[2]);
				return getOffice(d, pk);
			}
		}
		throw notFound();
	}

	public synchronized JsonObject pong(JsonObject d, JsonObject body) {
		Long sent = found(pingsSent.remove(str(body, "ping")));
		pongs.put(str(body, "ping"), System.currentTimeMillis() - sent);
		return ok();
	}

	/** Keeps the last position and the track points; answers a location request named by the tag. */
	public synchronized JsonObject updateLocation(JsonObject d, String tag, JsonObject body) {
		d.add("last_location", body);
		JsonElement track = body.has("tracking_data") ? body.getAsJsonObject("tracking_data").get("location_points") : null;
		int points = d.has("track_points") ? d.get("track_points").getAsInt() : 0;
		d.addProperty("track_points", points + (track != null && track.isJsonArray() ? track.getAsJsonArray().size() : 0));
		if (tag != null && locationRequests.containsKey(tag)) {
			locationRequests.put(tag, body);
		}
		return ok();
	}

	/** Marks the first unconfirmed push to this driver with the same type and reference. */
	public synchronized JsonObject confirmPush(JsonObject d, JsonObject body) {
		for (JsonObject p : pushes) {
			if (str(d, "pk").equals(str(p, "driver_pk")) && str(p, "type").equals(str(body, "type"))
				&& !p.has("confirmed") && refOf(p).equals(str(body, "pk"))) {
				p.addProperty("confirmed", str(body, "status"));
				return ok();
			}
		}
		throw notFound();
	}

	/** The reference the app reports for a push (WebnetApplication.handlePushMessage). */
	static String refOf(JsonObject p) {
		String type = str(p, "type");
		if (type.equals("message")) return str(parse(str(p, "message")), "text");
		if (type.equals("location-request")) return str(parse(str(p, "request")), "url");
		if (type.equals("office-stage")) return str(p, "office_pk") + str(p, "driver_stage");
		if (type.equals("update-fleet")) return str(p, "office_pk") + str(p, "driver_pk");
		return p.has("booking") ? str(parse(str(p, "booking")), "pk") : str(p, "driver_pk");
	}

	public synchronized JsonObject countPush(JsonObject d, JsonObject body) {
		String type = String.valueOf(str(body, "type"));
		pushCounts.put(type, pushCounts.containsKey(type) ? pushCounts.get(type) + 1 : 1);
		return ok();
	}

	// ---------------------------------------------------------------- pushes and the office side

	/** Sends a "driver" event on the driver's channel (its pk); object values go as JSON strings. */
	synchronized JsonObject push(String driverPk, String type, Object... fields) {
		lastCreation = Math.max(System.currentTimeMillis(), lastCreation + 1);
		JsonObject p = obj("type", type, "creation", rfc3339(Instant.ofEpochMilli(lastCreation)), "driver_pk", driverPk);
		for (int i = 0; i < fields.length; i += 2) {
			p.addProperty((String) fields[i], fields[i + 1].toString());
		}
		pushes.add(p);
		if (pusher != null) {
			pusher.publish(driverPk, "driver", p.toString());
		}
		return p;
	}

	JsonObject driver(String pk) {
		return found(drivers.get(pk));
	}

	/** Offers a free booking (dispatched or deallocated) to a driver; mode 0/10/20, timeout in s. */
	public synchronized JsonObject offerBooking(String bookingPk, String driverPk, int mode, int timeout) {
		Booking b = found(bookings.get(bookingPk));
		driver(driverPk);
		if (b.driverPk != null || (b.phase != 10 && b.phase != 75)) {
			throw conflict("Booking is " + PHASE_NAMES.get(b.phase) + (b.driverPk != null ? " with " + b.driverPk : ""));
		}
		b.phase = 10;
		b.offeredTo = driverPk;
		b.offerMode = mode;
		b.offerTimeout = timeout;
		return push(driverPk, "booking", "booking", obj("pk", bookingPk, "param", obj("mode", mode, "timeout", timeout)));
	}

	/** The office cancels a booking of (or offered to) a driver, or completes a driver's booking. */
	public synchronized JsonObject endBooking(String bookingPk, boolean complete) {
		Booking b = found(bookings.get(bookingPk));
		String to = b.driverPk != null ? b.driverPk : complete ? null : b.offeredTo;
		if (to == null || b.phase >= 70) {
			throw conflict("Booking is " + PHASE_NAMES.get(b.phase) + (to == null ? " without a driver" : ""));
		}
		b.phase = complete ? 100 : 80;
		b.offeredTo = null;
		return push(to, complete ? "completed-booking" : "cancelled-booking", "booking", obj("pk", bookingPk));
	}

	public JsonObject cancelBooking(String bookingPk) {
		return endBooking(bookingPk, false);
	}

	public JsonObject completeBooking(String bookingPk) {
		return endBooking(bookingPk, true);
	}

	/** Merges the given fields into the booking (its route is measured again) and tells the driver. */
	public synchronized JsonObject changeBooking(String bookingPk, JsonObject changes) {
		Booking b = found(bookings.get(bookingPk));
		for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
			if (!Arrays.asList("pk", "current_status", "driver_pk").contains(e.getKey())) {
				b.json.add(e.getKey(), e.getValue());
			}
		}
		measure(b);
		String to = b.driverPk != null ? b.driverPk : b.offeredTo;
		return to == null ? bookingJson(b) : push(to, "updated-booking", "booking", obj("pk", bookingPk));
	}

	/** The office sets a phase (arrived_waiting 30, passenger_on_board 40) by the same rules. */
	public synchronized JsonObject setPhaseByOffice(String bookingPk, int phase) {
		Booking b = found(bookings.get(bookingPk));
		setBookingPhase(driver(String.valueOf(b.driverPk)), bookingPk, obj("status", PHASE_NAMES.get(phase)));
		return push(b.driverPk, "updated-booking", "booking", obj("pk", bookingPk));
	}

	public JsonObject setArrived(String bookingPk) {
		return setPhaseByOffice(bookingPk, 30);
	}

	public JsonObject setPassengerOnBoard(String bookingPk) {
		return setPhaseByOffice(bookingPk, 40);
	}

	/** An operator message from the office to the driver (about a booking when bookingPk is set). */
	public synchronized JsonObject sendMessage(String officePk, String driverPk, String text, String bookingPk) {
		JsonObject office = found(offices.get(officePk));
		driver(driverPk);
		JsonObject m = obj("pk", "m-" + (++seq), "text", text, "type", "operator/driver",
			"sender", obj("pk", officePk, "name", office.get("name")), "read", false,
			"context", bookingPk != null ? "booking" : "office", "when", rfc3339(Instant.now()),
			"driver_pk", driverPk, "booking_pk", bookingPk == null ? null : found(bookings.get(bookingPk)).pk);
		messages.add(m);
		return push(driverPk, "message", "message", m);
	}

	/** Sends a ping; the app's pong carries the returned token. */
	public synchronized String sendPing(String driverPk) {
		driver(driverPk);
		String token = "ping-" + (++seq) + "-" + UUID.randomUUID().toString().substring(0, 8);
		pingsSent.put(token, System.currentTimeMillis());
		push(driverPk, "ping", "ping", obj("driver_pk", driverPk, "creation", rfc3339(Instant.now()), "ping", token));
		return token;
	}

	/** Changes tracking settings (engine, measure, frequency, frequency_idle) and tells the driver. */
	public synchronized JsonObject changeSettings(String driverPk, JsonObject tracking) {
		for (Map.Entry<String, JsonElement> e : tracking.entrySet()) {
			driver(driverPk).getAsJsonObject("tracking").add(e.getKey(), e.getValue());
		}
		return push(driverPk, "update-driver-settings");
	}

	/** Sets the driver's stage with an office: joined approves a request, hunting is an invitation. */
	public synchronized JsonObject setOfficeStage(String officePk, String driverPk, String stage) {
		found(offices.get(officePk));
		if (!STAGES.contains(stage)) {
			throw badRequest("Unknown stage: " + stage);
		}
		driver(driverPk).getAsJsonObject("office_stages").addProperty(officePk, stage);
		return push(driverPk, "office-stage", "office_pk", officePk, "driver_stage", stage);
	}

	/** Merges settings changes (may be null) into the office and tells the driver. */
	public synchronized JsonObject updateFleet(String officePk, String driverPk, JsonObject settings) {
		JsonObject office = found(offices.get(officePk));
		driver(driverPk);
		for (Map.Entry<String, JsonElement> e : settings == null ? new JsonObject().entrySet() : settings.entrySet()) {
			office.getAsJsonObject("settings").add(e.getKey(), e.getValue());
		}
		return push(driverPk, "update-fleet", "office_pk", officePk);
	}

	/** Asks the driver's phone for its position now; the answer lands in locationRequests[url]. */
	public synchronized String requestLocation(String driverPk) {
		driver(driverPk);
		String url = apiBase + "/v2/driver/location/request/" + (++seq);
		locationRequests.put(url, JsonNull.INSTANCE);
		push(driverPk, "location-request", "request", obj("url", url));
		return url;
	}

	/** Copies for checks: a booking as the driver reads it (plus what only the server knows), and a driver's record. */
	public synchronized JsonObject bookingSnapshot(String bookingPk) {
		Booking b = found(bookings.get(bookingPk));
		JsonObject j = bookingJson(b);
		j.add("driver_pk", obj("v", b.driverPk).get("v"));
		j.add("offered_to", obj("v", b.offeredTo).get("v"));
		j.add("reason_id", obj("v", b.reasonId).get("v"));
		j.addProperty("confirmed_by_driver", b.confirmedByDriver);
		j.addProperty("offer_log", String.join("\n", b.offerLog));
		return j;
	}

	public synchronized JsonObject driverSnapshot(String driverPk) {
		return copy(driver(driverPk));
	}
}
