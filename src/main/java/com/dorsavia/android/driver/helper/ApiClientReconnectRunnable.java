/*
 * Runnable that asks the location helper to reconnect its API client, but only while the tracking
 * mode is not OFF.
 */
package com.dorsavia.android.driver.helper;

class ApiClientReconnectRunnable implements Runnable {
	
	final LocationTrackingFusedHelper helper;
	
	ApiClientReconnectRunnable(LocationTrackingFusedHelper helper) {
		this.helper = helper;
	}

	@Override
	public void run() {
		if (this.helper.mode != LocationTrackingFusedHelper.Mode.OFF) {
			this.helper.reconnectApiClient();
		}
	}
	
}
