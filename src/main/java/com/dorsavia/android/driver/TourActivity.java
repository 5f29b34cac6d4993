/*
 * Gate in front of AccountsActivity, keyed on the tour_seen_version preference. Only a stored
 * negative value shows the tour layout and stops there. Any other value, including the default 0,
 * calls tick at once, which resets the preference and moves on.
 */
package com.dorsavia.android.driver;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.callbacks.TickListener;
import com.dorsavia.android.driver.core.BaseActivity;
import com.cylavik.util.ActivityLauncher;

public class TourActivity extends BaseActivity implements TickListener {

	// ========== DECLARATIONS ========== //
	protected int seenVersion = 0;
	protected Boolean tourFinished = false;

	// ========== LIFECYCLE ========== //
	@Override
	protected void onCreate(final Bundle inS) {
		super.onCreate(inS);
		seenVersion = preferences.getInt("tour_seen_version", 0);
		if (seenVersion < 0) {
			setContentView(R.layout.tour_activity);
			return;
		}
		tick();
	}

	// ========== TICK ========== //
	@Override
	public void tick() {
		final SharedPreferences.Editor ed = preferences.edit();
		// always stores 0
		ed.putInt("tour_seen_version", 0);
		// commit writes synchronously, so the value is saved before AccountsActivity is launched.
		ed.commit();
		ActivityLauncher.start(this, AccountsActivity.class);
		finish();
	}
}
