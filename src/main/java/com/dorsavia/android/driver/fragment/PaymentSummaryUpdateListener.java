package com.dorsavia.android.driver.fragment;

import com.dorsavia.android.driver.async.BookingUpdateListener;
import com.dorsavia.android.driver.model.BookingData;

/**
 * Keeps the payment summary in step with updates of its booking. The lock taken by Continue is
 * released by PaymentSummaryStateListener.
 */
class PaymentSummaryUpdateListener implements BookingUpdateListener {
    final PaymentSummaryFragment fragment;

    PaymentSummaryUpdateListener(final PaymentSummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onBookingUpdated(final BookingData updatedBooking) {
        // The fragment's booking is null when the manager had no active booking on resume.
        if (fragment.booking == null || !fragment.booking.getPk().equals(updatedBooking.getPk())) {
            // not for this booking
            return;
        }
        fragment.booking = updatedBooking;
        fragment.refreshViews();
    }

    @Override
    public void onBookingInserted(final BookingData insertedBooking) {
        // not interested
    }

    @Override
    public void onBookingDeleted(final BookingData deletedBooking) {
        // not interested
    }

    @Override
    public void onSyncStarted() {
    }

    @Override
    public void onSyncFinished() {
    }
}
