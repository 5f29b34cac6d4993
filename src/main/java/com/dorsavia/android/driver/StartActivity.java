package com.dorsavia.android.driver;

import android.os.Bundle;

import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.gcm.GcmRegistration;
import com.cylavik.util.ActivityLauncher;

public class StartActivity extends BaseActivity {

	// ========== LIFECYCLE ========== //

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// we'll not place any layout for this activity, we will rather base our actions on internal
		// logic:
		// 1. if a GCM registration id is present AND user is logged in - go to MainActivity
		// 2. otherwise proceed to SplashActivity
		if (GcmRegistration.getRegistrationId(this) != null
				&& DriverStateManager.getInstance(WebnetApplication.getInstance()).isLoggedIn()) {
			// user is already logged in
			ActivityLauncher.start(this, MainActivity.class);
			// the session was kept from before: it opens behind the lock screen
			WebnetApplication.getInstance().launchLockActivity(this);
		}
		else {
			// Covers both a missing registration id and a logged-out driver.
			ActivityLauncher.start(this, SplashActivity.class);
		}

		// Finishes so this routing screen does not stay in the back stack.
		finish();
	}
}
