/*
 * Reacts to booking state events for the open trip details screen. A failed state change shows the
 * reason as an error and closes the screen, unless the failure names a different booking. A state
 * change for the shown booking adopts the new booking with the overrides and then, depending on
 * the phase, closes the screen or leaves it open. Stopped updates unlock the UI only while no
 * request from the screen is pending.
 */
package com.dorsavia.android.driver;

import android.text.TextUtils;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.BookingStateListener;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.Logger;
import com.cylavik.util.Toasts;

class TripDetailsStateListener implements BookingStateListener {

	final TripDetailsDialogActivity activity;
	
	TripDetailsStateListener(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}

	public void onUpdatesStopped(int newPhase) {
		// Each pending request unlocks the UI itself when its reply reaches
		// BookingResponseListener, so this unlock waits until none is pending.
		if (!activity.completeRequestPending && !activity.updateRequestPending && !activity.distDurRequestPending) {
			activity.unlockUi();
		}
	}

	public void onUpdatesStarted(int newPhase) {
		// nothing will be done on tick for this activity 
		
	}

	public void onStateChangeFailed(BookingData booking, String reason) {
		String message = reason;
		
		if (TextUtils.isEmpty(message)) {
			message = activity.getString(R.string.generic_unknown);
		}
		
		Toasts.showErrorText(String.format(activity.getString(R.string.override_completion_failed_fmt), message));
		
		Logger.logError("State change failed, bookingPk = " + (booking != null ? booking.getPk() : null) + ", message = " + message);
		
		// A null booking is treated as the shown booking, so the screen closes.
		if (booking == null || activity.booking.getPk().equals(booking.getPk())) {
			activity.finish();
		}
	}

	public void onStateChanged(int newPhase, BookingData booking) {
		if (booking == null || !activity.booking.getPk().equals(booking.getPk())) {
			return;
		}
		
		booking.copyOverrides(activity.booking);
		activity.booking = booking;
		
		switch(newPhase) {
			case 70:
			case 75:
			case 80:
				// 70, 75 and 80 log an error and then fall into the 81/100/110 case, so all six
				// phases close the screen.
				Logger.logError("Ignoring non-expected state change, and closing the dialog");
				// falls through
			case 81:
			case 100:
			case 110:
				Logger.logDebug("External source for active booking state change, newPhase =" + newPhase);
				activity.finish();
				break;
				
			case 0:
			case 10:
			case 15:
			case 20:
			case 30:
				Logger.logError("Closing the dialog because of invalid state change, not an expected state for active booking. newPhase = " + newPhase);
				activity.finish();
				break;
				
			case 40:
			case 45:
			case 50:
			case 55:
				Logger.logDebug("State changed, but nothing to be done here related to the change. newPhase = " + newPhase);
				break;
				
			// 60 only logs and leaves the screen open; a phase without any case is ignored after
			// the booking has been replaced.
			case 60:
				Logger.logError("Ignoring the state change RATE, not an expected state because not implemented.");
		}
	}
}
