/*
 * IntentService that, on its worker thread, confirms a received push message with DriverApi using
 * the token, type, pk, status and channel extras, then releases the application's wake lock.
 */
package com.dorsavia.android.driver.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.domain.DriverApi;
import com.cylavik.util.Logger;

/**
 * Background thread for common network operations.
 */
public final class NetworkService extends IntentService {
	
	public NetworkService() {
		super("Network Service");
	}

	@Override
	protected void onHandleIntent(Intent in) {
		// Extract extras from Intent
		Bundle bundleData = in.getExtras();
		if (bundleData != null) {
			
			// A missing wake lock is only logged; the confirmation still goes ahead.
			if (!WebnetApplication.getInstance().isWakeLockHeld()) {
				Logger.logError("app not holding a WakeLock");
			}

			DriverApi driverApi = DriverApi.getInstance(WebnetApplication.getInstance());
			
			String accessToken = bundleData.getString("access_token");
			String type = bundleData.getString("type");
			String pk = bundleData.getString("pk");
			String status = bundleData.getString("status");
			String channelName = bundleData.getString("channel");
			
			// Try 2 times...
			for (int i = 0; i <= 1; ++i) {
				// Try to confirm
				if (driverApi.confirmNotification(accessToken, type, pk, status, channelName).getStatus() == 1) {
					// A status of 1 counts as success and stops the loop; otherwise it makes at
					// most two attempts, i = 0 and i = 1.
					break;
				} else {
					Logger.logError("Failed to confirm the push message #" + i + ". Type: " + type + ", pk: " + pk + ", channel: " + channelName);
				}
			}

			// The lock is released after the attempts whether or not any confirmation succeeded.
			WebnetApplication.getInstance().releaseWakeLock();
			
		}
		else {
			Logger.logError("Intent got no extras!?");
		}		
	}
}
