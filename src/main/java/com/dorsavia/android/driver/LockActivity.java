/*
 * Lock screen the driver leaves through an unlock button. If a cached profile has a PIN other than
 * "NONE", PinActivity is started for a result with request code 1. Otherwise the launching state
 * is cleared and the screen closes. A RESULT_OK from the PIN screen clears the launching state and
 * closes; any other result calls checkAppVersion and leaves the lock open.
 */
package com.dorsavia.android.driver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.cylavik.util.ActivityLauncher;

public class LockActivity extends BaseActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lock_activity);

		int[] buttonIds = {
			R.id.button_unlock
		};

		// Only the unlock button is wired, but the loop leaves room for more ids.
		for (int buttonId : buttonIds)
			findViewById(buttonId).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_unlock:
				// prepare launching PIN activity
				Intent data = new Intent();

				// check if we do have driver information cached
				DriverStateManager manager = DriverStateManager.getInstance(WebnetApplication.getInstance());
				DriverProfileData profile = manager.getDriverProfile();
				// A missing profile also skips the PIN step and unlocks directly.
				if (profile != null &&
					!"NONE".equals(profile.getPin())) {
					data.putExtra("profile", profile);

					// Request code 1 is the one onActivityResult matches.
					ActivityLauncher.startForResult(this, PinActivity.class, 1, data);
					break;
				} else {
					WebnetApplication.getInstance().clearActivityLaunching();

					// pin not required
					finish();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				// handle unlock result
				switch (resultCode) {
					case RESULT_OK:
						WebnetApplication.getInstance().clearActivityLaunching();

						// allow the driver to use the app
						finish();
						break;
					default:
						// A failed or canceled PIN entry keeps the lock screen open.
						WebnetApplication.getInstance().checkAppVersion(this);
						break;
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * The lock screen turns off both the lock check and keep-screen-on.
	 */
	@Override
	protected boolean isLockActive() {
		// Reports the lock as inactive for this lock screen itself.
		return false;
	}

	@Override
	protected boolean keepScreenOn() {
		// The lock screen does not request keep-screen-on.
		return false;
	}
}
