package com.dorsavia.android.driver.async;

/**
 * Tells the active booking listeners that the active booking has been cleared.
 */
class ActiveBookingClearedTask implements Runnable {

	final ActiveBookingManager owner;

	ActiveBookingClearedTask(ActiveBookingManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.notifyActiveBookingChanged();
	}
}
