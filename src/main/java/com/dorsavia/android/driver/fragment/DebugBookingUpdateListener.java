/*
 * Records the most recently inserted, updated and deleted bookings on the debugger fragment and
 * queues a refresh for each of these events and when a sync finishes. Sync start is ignored.
 */
package com.dorsavia.android.driver.fragment;

import com.dorsavia.android.driver.async.BookingUpdateListener;
import com.dorsavia.android.driver.model.BookingData;

class DebugBookingUpdateListener implements BookingUpdateListener {
    final DebuggerFragment debuggerFragment;
    DebugBookingUpdateListener(DebuggerFragment fragment) {
        debuggerFragment = fragment;
    }

    @Override
    public void onBookingInserted(BookingData booking) {
        // Stored on the fragment so the next updateDebugInfo pass can show this booking's key in
        // the last-inserted row.
        debuggerFragment.lastInsertedBooking = booking;
        debuggerFragment.refresh();
    }

    @Override
    public void onBookingUpdated(BookingData booking) {
        debuggerFragment.lastUpdatedBooking = booking;
        debuggerFragment.refresh();
    }

    @Override
    public void onBookingDeleted(BookingData booking) {
        debuggerFragment.lastRemovedBooking = booking;
        debuggerFragment.refresh();
    }

    @Override
    public void onSyncFinished() {
        debuggerFragment.refresh();
    }

    @Override
    public void onSyncStarted() {
    }
}
