package com.dorsavia.android.driver.testing;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/** The host's part of the sign-in tests: Google account, network and GPS, and the screens the app starts. */
public final class Phone {

	private Phone() {
	}

	/**
	 * A phone the app accepts: a Google account, a connected network, GPS on; and the app's check
	 * for a newer version at Google Play (outside code, over the internet) done within the day.
	 */
	public static void ready() {
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("last_version_check_ts", System.currentTimeMillis()).commit();
		shadowOf(AccountManager.get(app)).addAccount(new Account("driver1@gmail.com", "com.google"));
		setOnline(true);
		setGps(true);
	}

	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
	}

	public static void setGps(boolean on) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	/** The screen the app started last, of the given class (fails otherwise). */
	public static Intent next(Class<? extends Activity> expected) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		org.junit.Assert.assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
		return intent;
	}

	/** Opens the next started screen, which must be of the given class, as the system would (create to resume). */
	public static <T extends Activity> T open(Class<T> expected) {
		return Robolectric.buildActivity(expected, next(expected)).setup().get();
	}
}
