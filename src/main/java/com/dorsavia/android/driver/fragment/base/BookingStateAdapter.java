/*
 * Forwards booking state events to its owning BookingListFragment; only onStateChanged acts,
 * reloading the list, while update start, stop and failure are ignored.
 */
package com.dorsavia.android.driver.fragment.base;

import com.dorsavia.android.driver.async.BookingStateListener;
import com.dorsavia.android.driver.model.BookingData;

class BookingStateAdapter implements BookingStateListener {

    final BookingListFragment owner;

    BookingStateAdapter(BookingListFragment owner) {
        this.owner=owner;
    }

    @Override
    public void onUpdatesStarted(int newPhase) {
        // do nothing
    }

    @Override
    public void onUpdatesStopped(int oldPhase) {
        // do nothing
    }

    /**
     * Neither the event code nor the booking is inspected; any state change rebinds every row,
     * including the active-booking highlight.
     */
    @Override
    public void onStateChanged(int event, BookingData booking) {
        owner.refreshList();
    }

    @Override
    public void onStateChangeFailed(BookingData booking, String errorMessage) {
        // do nothing
    }

}
