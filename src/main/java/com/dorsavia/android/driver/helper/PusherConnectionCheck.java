/*
 * Handler runnable for the periodic Pusher check. It removes any other queued copies of itself and
 * calls scheduleCheck() only while the client should stay connected.
 */
package com.dorsavia.android.driver.helper;

import com.cylavik.util.Logger;

class PusherConnectionCheck implements Runnable {
	
	final PusherClient owner;
	
	PusherConnectionCheck(PusherClient owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Logger.logDebug("checking connection status");
		this.owner.handler.removeCallbacks(this);
		if (this.owner.shouldConnect) {
			this.owner.scheduleCheck();
		}
	}
	
}
