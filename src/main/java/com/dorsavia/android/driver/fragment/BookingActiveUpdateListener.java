package com.dorsavia.android.driver.fragment;

import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.async.BookingUpdateListener;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.Logger;

/**
 * Completes the flow started by the complete button: the reply to a pending update unlocks the
 * screen and requests phase 50.
 */
class BookingActiveUpdateListener implements BookingUpdateListener {
    final BookingActiveFragment fragment;

    BookingActiveUpdateListener(final BookingActiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSyncStarted() {
    }

    @Override
    public void onSyncFinished() {
    }

    @Override
    public void onBookingUpdated(final BookingData updatedBooking) {
        // Both updatedBooking and fragment.booking must be non-null here.
        if (!fragment.booking.getPk().equals(updatedBooking.getPk())) {
            // not for this booking
            return;
        }

        // Only the reply after a completion request triggers the phase change. Other updates just
        // replace the cached booking.
        if (fragment.updatePending) {
            // the server replied to the update request, so move the booking on to phase 50
            fragment.updatePending = false;

            fragment.unlockActivity();

            fragment.booking = updatedBooking;
            Logger.logInfo("Received updated booking " + updatedBooking.getBookingKey());

            ActiveBookingManager.getInstance(WebnetApplication.getInstance())
                    .requestPhaseChange(fragment.booking, 50, null);
        } else {
            // booking is not being completed, simply record that the information has come in
            fragment.booking = updatedBooking;
            Logger.logInfo("booking object updated for some other reason for " + updatedBooking.getBookingKey());
        }
    }

    @Override
    public void onBookingInserted(final BookingData updatedBooking) {
        // not interested
    }

    @Override
    public void onBookingDeleted(BookingData canceledBooking) {
        // not interested
    }
}
