package com.dorsavia.android.driver;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ridehail.driver.R;
import com.dorsavia.android.driver.config.AppConfig;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.gcm.GcmRegistration;
import com.cylavik.util.Logger;
import com.cylavik.util.AppUtils;

/**
 * Runs the device checks in order: screen size, Google account, Play Services, network, then GCM
 * registration. Each check runs only if the one before it passed.
 */
public final class SplashActivity extends BaseActivity {

	// ========== DECLARATIONS ========== //
	private boolean screenSizeOk = false;
	private boolean hasGoogleAccount = false;
	private boolean playServicesOk = false;
	private boolean internetOk = false;
	private boolean gcmRegistered = false;
	private boolean gcmTaskRunning = false;
	
	// moment 30 seconds after the splash screen was created, set anew each time the checks pass
	long deadline;

	// ========== LIFECYCLE ========== //

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the flag across recreation so a registration already in progress is not
			// started a second time.
			gcmTaskRunning = savedInstanceState.getBoolean("gcm_asynctask_running", false);
		}

		// set layout
		setContentView(R.layout.splash_activity);

		// set version label
		showMessage(R.id.version, WebnetApplication.getVersionName());

		if (AppConfig.defaultCode != null) {
			final View rootLayout = findViewById(R.id.splash_screen_root_layout);
			rootLayout.setBackgroundColor(AppConfig.defaultCode);
		}
		if (AppConfig.isRegistrationOpen()) {
			setViewVisibility(R.id.dorsavia_label, View.INVISIBLE);
		}

		// start blink animation for GCM
		findViewById(R.id.status_gcm).startAnimation(
				AnimationUtils.loadAnimation(this, R.anim.blink));
		
		// Holds now plus 30000 ms.
		deadline = System.currentTimeMillis() + 30 * 1000;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateGcmIndicator();
		findViewById(R.id.splash_image).startAnimation(
				AnimationUtils.loadAnimation(this, R.anim.fade_in_slow));
		// The checks run on every resume, so coming back from an error or recovery dialog runs
		// them again.
		runStartupChecks();
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putBoolean("gcm_asynctask_running", gcmTaskRunning);
	}

	// ========== RUNNABLE ========== //
	final Handler delayHandler = new Handler();

	private final Runnable startRunnable = new SplashLaunchRunnable(this);

	@Override
	public void onDestroy() {
		// Removes the pending launch check so it cannot run after the activity is destroyed.
		if (delayHandler != null && startRunnable != null) {
			delayHandler.removeCallbacks(startRunnable);
		}
		super.onDestroy();
	}

	// check if it's safe to finish activity
	final boolean allChecksPassed() {
		// update registration checker
		gcmRegistered = GcmRegistration.getRegistrationId(WebnetApplication.getInstance()) != null;
		return screenSizeOk && hasGoogleAccount && playServicesOk && internetOk && gcmRegistered;
	}

	private void runStartupChecks() {
		// check screen size
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		// The short side is measured in either orientation: width in portrait, height in
		// landscape. Anything under 320 px fails.
		int screenWidth = dm.widthPixels;
		// use the height when in landscape mode
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			screenWidth = dm.heightPixels;
		}
		if (screenWidth < 320) {
			showErrorDialog(R.string.system_error_screen_too_small);
			screenSizeOk = false;
		}
		else {
			screenSizeOk = true;
		}

		if (screenSizeOk) {
			// check google account
			hasGoogleAccount = AppUtils.hasGoogleAccount(this);
			if (!hasGoogleAccount) {
				showErrorDialog(R.string.system_error_no_google_account);
			}
			else {
				// check if Google Play Services is installed
				final int errorCode = GooglePlayServicesUtil
						.isGooglePlayServicesAvailable(WebnetApplication.getInstance());
				if (errorCode == ConnectionResult.SUCCESS) {
					playServicesOk = true;
				}
				else {
					Logger.logInfo("GooglePlay errorCode: " + errorCode + " = "
							+ GooglePlayServicesUtil.getErrorString(errorCode));
					if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
						// 11000 is the request code for the Play Services recovery dialog.
						GooglePlayServicesUtil.getErrorDialog(errorCode, this,
								11000).show();
						playServicesOk = false;
					}
					else {
						showErrorDialog(R.string.system_error_device_not_supported);
						playServicesOk = false;
					}
				}
				if (playServicesOk) {
					// check if network is active
					internetOk = isNetworkAvailable();
					if (!internetOk) {
						showErrorDialog(R.string.system_error_no_internet_connection);
						// A network failure also clears playServicesOk, so that flag is false
						// whenever this branch fails.
						playServicesOk = false;
					}
					else {
						gcmRegistered = GcmRegistration.getRegistrationId(WebnetApplication.getInstance()) != null;
						if (!gcmRegistered && !gcmTaskRunning) {
							// remember that registration was started so it is not started twice
							gcmTaskRunning = GcmRegistration
									.startRegistration(WebnetApplication.getInstance());
						}

						// run the launch check on the next pass of the message loop, with 30 seconds
						// from now, so time spent away from the splash does not count
						deadline = System.currentTimeMillis() + 30 * 1000;
						delayHandler.postDelayed(startRunnable, 0);
					}
				}

			}
		}

	}

	// ========== GCM INDICATOR ========== //

	protected void updateGcmIndicator() {
		final View gcmImage = findViewById(R.id.status_gcm);
		// Stops the blink once registered. Otherwise it restarts the blink only if none is
		// running, so an animation already started in onCreate is kept.
		if (gcmRegistered) {
			gcmImage.clearAnimation();
		}
		else {
			// start animation ONCE - it's running infinitely and will repeat, ehem... "infinitely"
			if (gcmImage.getAnimation() == null) {
				gcmImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink));
			}
		}
	}

	// ========== RESUME LOCK ========== //
	@Override
	public void resumeLock() {
	}

	// ========== UTILS ========== //

	// checks if the device has an active or connecting network connection
	protected boolean isNetworkAvailable() {
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// "Connecting" counts as available, so a link that is still coming up passes the check.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	

}
