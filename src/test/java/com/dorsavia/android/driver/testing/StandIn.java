package com.dorsavia.android.driver.testing;

import org.junit.rules.ExternalResource;

import com.ridehail.standin.StandInServer;

/**
 * Starts the stand-in dispatch server and its push channel on free loopback ports and points the
 * app's settings at them; use as a static @ClassRule so it is up before the Application starts.
 */
public class StandIn extends ExternalResource {

	public static final String DRIVER_PK = "drv-1001";
	public static final String LOGIN = "driver1";
	public static final String REFRESH_TOKEN = "rt-driver1-seed";

	public StandInServer server;

	@Override
	protected void before() throws Throwable {
		server = StandInServer.start(0, 0);
		System.setProperty("api.scheme", "http");
		System.setProperty("api.host", server.getApiHost());
		System.setProperty("pusher.host", "127.0.0.1");
		System.setProperty("pusher.port", String.valueOf(server.getPusherPort()));
		System.setProperty("pusher.encrypted", "false");
	}

	@Override
	protected void after() {
		try {
			server.stop();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (String key : new String[] { "api.scheme", "api.host", "pusher.host", "pusher.port", "pusher.encrypted" }) {
			System.clearProperty(key);
		}
	}
}
