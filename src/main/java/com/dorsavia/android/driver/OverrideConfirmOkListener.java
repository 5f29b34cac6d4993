/*
 * Handles OK on the completion confirm dialog. It asks the booking manager to move the booking to
 * phase 100, locks the UI and marks a completion request pending, so BookingResponseListener
 * finishes the screen when the reply arrives.
 */
package com.dorsavia.android.driver;

import android.content.DialogInterface;

class OverrideConfirmOkListener implements DialogInterface.OnClickListener {
	
	final OverrideConfirmRunnable parent;
	
	OverrideConfirmOkListener(OverrideConfirmRunnable parent) {
		this.parent = parent;
	}
	
	public void onClick(DialogInterface dialogInterface, int which) {
		parent.activity.bookingManager.requestPhaseChange(parent.activity.booking, 100, null);
		parent.activity.completeRequestPending = true;
		parent.activity.lockUiWithDefaultDelay();
		parent.activity.finishPending = false;
	}
	
}
