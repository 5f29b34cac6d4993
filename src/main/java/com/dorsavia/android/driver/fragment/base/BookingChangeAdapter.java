/*
 * Forwards booking list events to its owning BookingListFragment: inserts, deletes and updates go
 * through onBookingChanged, while sync start and finish call refreshList directly. Unless a
 * subclass overrides onBookingChanged, every event ends in a reload of the whole cursor rather
 * than an edit of one row.
 */
package com.dorsavia.android.driver.fragment.base;

import com.dorsavia.android.driver.async.BookingUpdateListener;
import com.dorsavia.android.driver.model.BookingData;

class BookingChangeAdapter implements BookingUpdateListener {

    final BookingListFragment owner;

    BookingChangeAdapter(BookingListFragment owner) {
        this.owner=owner;
    }

    @Override
    public void onBookingInserted(BookingData booking) {
        owner.onBookingChanged(booking);
    }

    @Override
    public void onBookingDeleted(BookingData booking) {
        owner.onBookingChanged(booking);
    }

    @Override
    public void onBookingUpdated(BookingData booking) {
        owner.onBookingChanged(booking);
    }

    @Override
    public void onSyncStarted() {
        owner.refreshList();
    }

    @Override
    public void onSyncFinished() {
        owner.refreshList();
    }
}
