/*
 * Keeps the extras screen in step with booking events for the booking it edits, matched by pk. The
 * update that answers a save, marked by requestPending from SaveExtrasClickListener, closes the
 * screen. Any other update reloads the list from the booking. A deletion closes the screen, and an
 * insert of the same booking is only logged.
 */
package com.dorsavia.android.driver;

import com.dorsavia.android.driver.async.BookingUpdateListener;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.Logger;

class ExtrasBookingUpdateListener implements BookingUpdateListener {
    final ExtrasActivity activity;

    ExtrasBookingUpdateListener(ExtrasActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBookingUpdated(BookingData booking) {
        if (!activity.booking.getPk().equals(booking.getPk())) {
            return;
        }
        // the requested update has arrived
        if (activity.requestPending) {
            activity.requestPending = false;
            activity.hideProgress();
            Logger.logInfo("Received updated booking " + booking.getBookingKey());
            // The screen closes only once the saved booking comes back, not at the moment the save
            // is sent.
            activity.finish();
        } else {
            // Any other update replaces the local extras, so edits not yet saved are dropped. The
            // list the adapter shows is refilled, so it stays the one edited and saved.
            activity.booking = booking;
            // The adapter is cleared and refilled rather than replaced, so the screen keeps the
            // same adapter instance.
            activity.extrasListAdapter.clear();
            activity.extrasListAdapter.addAll(booking.getExtras());
            activity.extrasListAdapter.notifyDataSetChanged();
            Logger.logInfo("booking object updated for some other reason, booking = " + booking.getBookingKey());
        }
    }

    @Override
    public void onBookingDeleted(BookingData booking) {
        if(!activity.booking.getPk().equals(booking.getPk())) {
            return;
        }

        activity.finish();
    }

    @Override
    public void onBookingInserted(BookingData booking) {
        if(activity.booking.getPk().equals(booking.getPk())) {
            Logger.logError("Should not happen! Active booking should not be updated by inserting, it should be updated. booking = " + booking.getBookingKey());
        }
    }

    @Override
    public void onSyncStarted() {
        // nothing
    }

    @Override
    public void onSyncFinished() {
        // nothing
    }
}
