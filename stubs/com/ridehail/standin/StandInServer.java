/*
 * Stand-in for the dispatch server the driver app talks to (which cannot be had): the driver API
 * (/v2/..., plain HTTP on loopback, JDK com.sun.net.httpserver) answered from
 * DispatchState, the Pusher push channel (PusherStandIn), the map's road route (GET /v2/route),
 * and the office's side under /operator/... (no token). Seeded from seed.json beside this file.
 *   java com.ridehail.standin.StandInServer [httpPort] [pusherPort] [seed.json]   (0 = any free port)
 * In-process: StandInServer s = StandInServer.start(0, 0); ... s.state.offerBooking(...); s.stop();
 */
package com.ridehail.standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.ridehail.standin.DispatchState.obj;
import static com.ridehail.standin.DispatchState.ok;
import static com.ridehail.standin.DispatchState.str;

public class StandInServer {

	public static final String SEED_FILE = "stubs/com/ridehail/standin/seed.json";

	public final DispatchState state;
	private final HttpServer http;
	private final PusherStandIn pusher;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private StandInServer(int httpPort, int pusherPort, JsonObject seed) throws Exception {
		state = new DispatchState(seed);
		pusher = new PusherStandIn(pusherPort);
		pusher.startAndWait();
		state.pusher = pusher;
		try {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		} catch (IOException e) {
			pusher.stop(1000);
			throw e;
		}
		http.createContext("/", this::handle);
		http.setExecutor(executor);
		http.start();
		state.apiBase = "http://" + getApiHost();
	}

	/** Starts both servers on loopback (0 = any free port) with the seed file. */
	public static StandInServer start(int httpPort, int pusherPort) throws Exception {
		return start(httpPort, pusherPort, loadSeed(null));
	}

	public static StandInServer start(int httpPort, int pusherPort, JsonObject seed) throws Exception {
		return new StandInServer(httpPort, pusherPort, seed);
	}

	/** The seed from the given file, else seed.json on the class path beside this class, else SEED_FILE. */
	public static JsonObject loadSeed(Path file) throws IOException {
		InputStream in = file != null ? Files.newInputStream(file) : StandInServer.class.getResourceAsStream("seed.json");
		try (Reader r = new InputStreamReader(in != null ? in : Files.newInputStream(Paths.get(SEED_FILE)), StandardCharsets.UTF_8)) {
			return new com.google.gson.JsonParser().parse(r).getAsJsonObject();
		}
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getPusherPort() {
		return pusher.getPort();
	}

	/** host:port for -Dapi.host. */
	public String getApiHost() {
		return "127.0.0.1:" + getHttpPort();
	}

	public PusherStandIn getPusher() {
		return pusher;
	}

	public void stop() throws InterruptedException {
		http.stop(0);
		executor.shutdownNow();
		pusher.stop(1000);
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		JsonObject reply;
		try {
			Map<String, String> query = decode(ex.getRequestURI().getRawQuery(), "&");
			byte[] body = ex.getRequestBody().readAllBytes();
			reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query, body,
				String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		} catch (DispatchState.ApiError e) {
			code = e.code;
			reply = obj("status", e.status, "status_code", e.code, "message", obj("text", e.getMessage()), "error", e.error);
		} catch (RuntimeException e) {
			code = 400;
			reply = obj("status", "Bad Request", "status_code", 400, "message", obj("text", String.valueOf(e)));
		}
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static Map<String, String> decode(String raw, String separator) {
		Map<String, String> map = new HashMap<>();
		for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split(separator)) {
			int eq = pair.indexOf('=');
			map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
				eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	/** Fields of an application/x-www-form-urlencoded or multipart/form-data body. */
	static Map<String, String> form(byte[] body, String contentType) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		if (!contentType.startsWith("multipart/")) {
			return decode(new String(body, StandardCharsets.UTF_8).trim(), "&");
		}
		String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		Map<String, String> map = new HashMap<>();
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (split >= 0 && name.find() && name.start() < split) {
				String value = part.substring(split + 4).replaceAll("\r\n$", "");
				map.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	static JsonObject json(byte[] body) {
		String text = new String(body, StandardCharsets.UTF_8).trim();
		return text.isEmpty() ? new JsonObject() : DispatchState.parse(text);
	}

	/** Points "lat,lng|lat,lng|..." as {lat,lng} objects. */
	static List<JsonObject> points(String raw) {
		List<JsonObject> list = new ArrayList<>();
		for (String p : raw == null ? new String[0] : raw.split("\\|")) {
			String[] ll = p.split(",");
			list.add(obj("lat", Double.parseDouble(ll[0].trim()), "lng", Double.parseDouble(ll[1].trim())));
		}
		return list;
	}

	JsonObject route(String method, String path, Map<String, String> q, byte[] body, String contentType) {
		path = path.replaceAll("/+$", "");
		if (path.startsWith("/operator/")) {
			return operator(path.substring("/operator/".length()), q, body);
		}
		if (!path.startsWith("/v2/")) {
			throw DispatchState.notFound();
		}
		String[] s = path.substring(4).split("/");
		// bookings/{pk}/... and office/{pk}/... : the pk becomes "*" in the key
		String id = s.length > 1 && (s[0].equals("bookings") || s[0].equals("office")) ? s[1] : null;
		String key = method + " " + (id == null ? String.join("/", s) : s[0] + "/*" + (s.length > 2 ? "/" + s[2] : ""));
		if (key.equals("POST oauth/token")) {
			return state.refreshSession(form(body, contentType));
		}
		JsonObject d = state.driverByToken(q.get("access_token"));
		switch (key) {
			case "GET driver": return state.getDriverProfile(d);
			case "GET driver/settings": return state.getDriverSettings(d);
			case "GET driver/vehicles": return state.getVehicles(d);
			case "GET driver/offices": return state.getOffices(d, q.get("stage"), null);
			case "POST driver/device": return state.setDriver(d, "device", str(json(body), "registration_id"));
			case "POST driver/device/delete": return state.setDriver(d, "device", null);
			case "POST driver/login": return state.setDriver(d, "online", true);
			case "POST driver/logout": return state.setDriver(d, "online", false);
			case "POST driver/status": return state.setStatus(d, json(body));
			case "POST driver/location": return state.updateLocation(d, q.get("tag"), json(body));
			case "GET bookings": return state.getBookings(d, q.get("filter"));
			case "GET bookings/*": return state.getBooking(d, id);
			case "POST bookings/*": return state.updateBooking(d, id, json(body));
			case "POST bookings/*/accept": return state.answerOffer(d, id, true, json(body));
			case "POST bookings/*/decline": return state.answerOffer(d, id, false, json(body));
			case "POST bookings/*/status": return state.setBookingPhase(d, id, json(body));
			case "POST bookings/*/fare": return state.updateFare(d, id, json(body));
			case "GET office/*/info": return state.getOffice(d, id);
			case "GET offices": return state.getOffices(d, null, q.get("search"));
			case "POST pong": return state.pong(d, json(body));
			case "POST push/confirm": return state.confirmPush(d, json(body));
			case "POST push/count": return state.countPush(d, json(body));
			case "GET route": return ok("route", state.route(points(q.get("points"))));
			default:
				if (key.startsWith("POST office/*/")) {
					return state.officeAction(d, id, s[2]);
				}
				throw DispatchState.notFound();
		}
	}

	/** The office's side, for a person or script: /operator/ACTION?booking=..&driver=..&office=.. */
	JsonObject operator(String action, Map<String, String> q, byte[] body) {
		String b = q.get("booking"), d = q.get("driver"), o = q.get("office");
		switch (action) {
			case "offer": return ok("push", state.offerBooking(b, d, Integer.parseInt(q.getOrDefault("mode", "10")),
				Integer.parseInt(q.getOrDefault("timeout", "30"))));
			case "cancel": return ok("push", state.cancelBooking(b));
			case "complete": return ok("push", state.completeBooking(b));
			case "change": return ok("push", state.changeBooking(b, json(body)));
			case "arrived": return ok("push", state.setArrived(b));
			case "on-board": return ok("push", state.setPassengerOnBoard(b));
			case "message": return ok("push", state.sendMessage(o, d, q.get("text"), b));
			case "ping": return ok("ping", state.sendPing(d));
			case "settings": return ok("push", state.changeSettings(d, json(body)));
			case "stage": return ok("push", state.setOfficeStage(o, d, q.get("stage")));
			case "fleet": return ok("push", state.updateFleet(o, d, json(body)));
			case "location": return ok("url", state.requestLocation(d));
			case "booking": return ok("booking", state.bookingSnapshot(b));
			case "driver": return ok("driver", state.driverSnapshot(d));
			default: throw DispatchState.notFound();
		}
	}

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		int pusherPort = args.length > 1 ? Integer.parseInt(args[1]) : 8091;
		StandInServer server = start(httpPort, pusherPort, loadSeed(args.length > 2 ? Paths.get(args[2]) : null));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.stop();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}));
		System.out.println("Dispatch stand-in: -Dapi.scheme=http -Dapi.host=" + server.getApiHost());
		System.out.println("Pusher stand-in:   -Dpusher.host=127.0.0.1 -Dpusher.port=" + server.getPusherPort() + " -Dpusher.encrypted=false");
		for (JsonObject d : server.state.drivers.values()) {
			System.out.println("Driver " + str(d, "pk") + ": login " + str(d, "username") + ", refresh token " + str(d, "refresh_token"));
		}
	}
}
