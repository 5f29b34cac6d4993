package com.dorsavia.android.driver.testing;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

import com.dorsavia.android.driver.service.CoreService;
import com.dorsavia.android.driver.service.NetworkService;

/**
 * The system's part for the services the app starts (Robolectric only records startService): each
 * recorded start is run, NetworkService's intent on the calling thread (its worker), CoreService's
 * start command on a new instance (its notification, id 1, replaces the last one).
 */
public final class StartedServices {

	private StartedServices() {
	}

	/** Runs every service start recorded so far; returns how many ran. */
	public static int run() {
		int count = 0;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(NetworkService.class.getName())) {
				Robolectric.buildIntentService(NetworkService.class, intent).create().handleIntent().destroy();
			} else if (name.equals(CoreService.class.getName())) {
				Robolectric.buildService(CoreService.class, intent).create().startCommand(0, 1);
			}
			count++;
		}
		return count;
	}
}
