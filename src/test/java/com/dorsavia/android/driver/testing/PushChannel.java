package com.dorsavia.android.driver.testing;

import java.lang.reflect.Field;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.helper.PusherClient;
import com.pusher.client.Pusher;
import com.pusher.client.connection.ConnectionState;

/**
 * The push connection a signed-in app keeps open. When the stand-in stops after the test class,
 * its drop would start the app's connection check after AppTest forgot the singletons, making them
 * again from the old Application (seen: a next test found a driver already signed in, or the
 * database manager without a context). AppTest calls close(app) after each test.
 */
public final class PushChannel {

	private PushChannel() {
	}

	/** Stops listening to the connection's state, then closes it. */
	public static void close(WebnetApplication app) throws Exception {
		PusherClient client = PusherClient.getInstance(app);
		Field field = PusherClient.class.getDeclaredField("pusher");
		field.setAccessible(true);
		Pusher pusher = (Pusher) field.get(client);
		if (pusher != null) {
			pusher.getConnection().unbind(ConnectionState.ALL, client);
			pusher.disconnect();
		}
	}
}
