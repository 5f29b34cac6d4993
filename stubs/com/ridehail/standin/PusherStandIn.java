/*
 * Stand-in for the Pusher service (the hosted websocket push service, protocol 5) that the app's
 * pusher-java-client connects to: connection established, subscribe / subscription_succeeded,
 * unsubscribe, pusher:ping / pusher:pong, and events published on a channel to its subscribers.
 * Unencrypted, on the WebSocketServer of com.pusher:java-websocket 1.4.1.
 */
package com.ridehail.standin;

import com.google.gson.JsonObject;
import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PusherStandIn extends WebSocketServer {

	/** Channels each open connection is subscribed to. */
	private final Map<WebSocket, Set<String>> subscriptions = new ConcurrentHashMap<>();
	private volatile Exception startError;
	private final AtomicInteger socketIds = new AtomicInteger();

	public PusherStandIn(int port) {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	/** Starts the server thread and waits until it listens (or failed to). */
	void startAndWait() throws Exception {
		if (getAddress().getPort() != 0) {
			// a taken port fails here; the server thread would only report it later
			new ServerSocket(getAddress().getPort(), 1, getAddress().getAddress()).close();
		}
		start();
		long until = System.currentTimeMillis() + 10000;
		while (startError == null && !listening() && System.currentTimeMillis() < until) {
			Thread.sleep(10);
		}
		if (startError != null || !listening()) {
			throw new IllegalStateException("Pusher stand-in did not start", startError);
		}
	}

	private boolean listening() {
		try (Socket probe = new Socket(getAddress().getAddress(), getPort())) {
			return getPort() > 0;
		} catch (IOException | IllegalArgumentException e) {
			return false;
		}
	}

	static String frame(String event, String channel, String data) {
		return DispatchState.obj("event", event, "channel", channel, "data", data).toString();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		// The client asks for /app/<key>?client=...&protocol=5...
		if (!handshake.getResourceDescriptor().startsWith("/app/")) {
			conn.send(frame("pusher:error", null, DispatchState.obj("code", 4001, "message", "Unknown app").toString()));
			conn.close(4001, "Unknown app");
			return;
		}
		subscriptions.put(conn, ConcurrentHashMap.<String>newKeySet());
		String socketId = socketIds.incrementAndGet() + "." + System.identityHashCode(conn);
		conn.send(frame("pusher:connection_established", null,
			DispatchState.obj("socket_id", socketId, "activity_timeout", 120).toString()));
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		JsonObject msg = DispatchState.parse(message);
		String event = DispatchState.str(msg, "event");
		Set<String> channels = subscriptions.get(conn);
		if ("pusher:ping".equals(event)) {
			conn.send(frame("pusher:pong", null, "{}"));
		} else if (channels != null && ("pusher:subscribe".equals(event) || "pusher:unsubscribe".equals(event))) {
			JsonObject data = msg.get("data").isJsonObject() ? msg.getAsJsonObject("data") : DispatchState.parse(msg.get("data").getAsString());
			String channel = DispatchState.str(data, "channel");
			if ("pusher:unsubscribe".equals(event)) {
				channels.remove(channel);
			} else if (channel.startsWith("private-") || channel.startsWith("presence-")) {
				conn.send(frame("pusher:error", null, DispatchState.obj("code", 4009, "message", "No auth for " + channel).toString()));
			} else {
				channels.add(channel);
				conn.send(frame("pusher_internal:subscription_succeeded", channel, "{}"));
			}
		}
	}

	/** Sends the event to every connection subscribed to the channel; returns how many got it. */
	public int publish(String channel, String event, String data) {
		int sent = 0;
		for (Map.Entry<WebSocket, Set<String>> e : subscriptions.entrySet()) {
			if (e.getValue().contains(channel) && e.getKey().isOpen()) {
				if (event != null) {
					e.getKey().send(frame(event, channel, data));
				}
				sent++;
			}
		}
		return sent;
	}

	/** Whether some open connection is subscribed to the channel (a driver's pk). */
	public boolean isSubscribed(String channel) {
		return publish(channel, null, null) > 0;
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		subscriptions.remove(conn);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		if (conn == null) {
			startError = ex;
		}
	}
}
