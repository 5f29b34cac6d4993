/*
 * Polls every 250 ms until the launch checks pass, then starts MainActivity for a logged-in driver
 * or TourActivity otherwise, and finishes the splash. Once the activity's deadline has passed, it
 * shows the registration error instead.
 */
package com.dorsavia.android.driver;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.cylavik.util.ActivityLauncher;
import com.cylavik.util.Logger;

class SplashLaunchRunnable implements Runnable {
	
	final SplashActivity activity;
	
	SplashLaunchRunnable(SplashActivity activity) {
		this.activity = activity;
	}
	
	public void run() {
		// Removing any queued copy first keeps a single poll pending even when run is called while
		// a copy is still queued.
		activity.delayHandler.removeCallbacks(this);
		activity.updateGcmIndicator();
		
		// The deadline is tested before the checks, so a pass that comes too late still ends in
		// the error dialog and stops the polling.
		if (System.currentTimeMillis() > activity.deadline) {
			activity.showErrorDialog(R.string.system_gcm_registration_failed);
			return;
		}
		
		if (activity.allChecksPassed()) {
			Logger.logDebug("All launch prerequisites are met. Launching app.");
			if (DriverStateManager.getInstance(WebnetApplication.getAppInstance()).isLoggedIn()) {
				ActivityLauncher.start(activity, MainActivity.class);
			}
			else {
				ActivityLauncher.start(activity, TourActivity.class);
			}
			activity.finish();
		}
		else {
			activity.delayHandler.postDelayed(this, 250);
		}
	}
}
