package com.dorsavia.android.driver.helper;

class LocationUpdateRunnable implements Runnable {
	
	final LocationTrackingFusedHelper helper;
	
	LocationUpdateRunnable(LocationTrackingFusedHelper helper) {
		this.helper = helper;
	}

	@Override
	public void run() {
		// Does nothing once tracking is OFF, so a late post cannot reconnect.
		if (this.helper.mode != LocationTrackingFusedHelper.Mode.OFF) {
			this.helper.reconnectApiClient();
		}
	}
	
}
