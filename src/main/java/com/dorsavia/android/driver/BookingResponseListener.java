/*
 * Routes booking updates to an open TripDetailsDialogActivity and ignores any booking whose pk
 * differs from the one it shows. An update is matched to whichever request flag the activity has
 * set. A pending completion closes the screen. A pending distance/duration request takes the new
 * booking and may go on to submitOverrides. Anything else merges the overrides into the new
 * booking and refreshes the fields. Deleting the shown booking also closes the screen, inserts are
 * only logged as an error, and the sync callbacks do nothing.
 */
package com.dorsavia.android.driver;

import com.dorsavia.android.driver.async.BookingUpdateListener;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.Logger;

class BookingResponseListener implements BookingUpdateListener {

	final TripDetailsDialogActivity activity;
	
	BookingResponseListener(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * The flags are checked in the order complete, distance/duration, then update, so if several
	 * are set only the first one is cleared per callback.
	 */
	public void onBookingUpdated(BookingData booking) {
		if (activity.booking.getPk().equals(booking.getPk())) {
			if (activity.completeRequestPending) {
				activity.completeRequestPending = false;
				activity.unlockUi();
				Logger.logInfo("Received response to COMPLETE request, booking = " + booking.getBookingKey());
				activity.finish();					
			}
			else if (activity.distDurRequestPending) {
				activity.booking = booking;
				activity.distDurRequestPending = false;
				activity.distanceModNotConfirmed = false;
				activity.unlockUi();
				
				Logger.logInfo("Received response to DISTANCE/DURATION request, booking = " + booking.getBookingKey());
				activity.updateFields();
				if (activity.requestCompleteAfterDistanceConfirm) {
					activity.submitOverrides();
				}
			}
			else {
				// The current booking is passed to copyOverrides on the fresh one before it is
				// replaced; the distance/duration branch above replaces it without this step.
				booking.copyOverrides(activity.booking);
				activity.booking = booking;
				
				if (activity.updateRequestPending) {
					activity.updateRequestPending = false;
					activity.updateRequestDone = true;
					activity.unlockUi();
					Logger.logInfo("Received response to UPDATE request, booking = " + booking.getBookingKey());
				}

				activity.updateFields();
				Logger.logInfo("booking object updated for some other reason, booking = " + booking.getBookingKey());
			}		
		}
	}
	
	public void onBookingInserted(BookingData booking) {
		if (activity.booking.getPk().equals(booking.getPk())) {
			Logger.logError("Should not happen! Active booking should not be updated by inserting. booking = " + booking.getBookingKey());
		}
	}
	
	public void onBookingDeleted(BookingData booking) {
		if (activity.booking.getPk().equals(booking.getPk())) {
			activity.finish();
		}
	}
	
	public void onSyncFinished() {
		
	}

	public void onSyncStarted() {
		
	}
}
