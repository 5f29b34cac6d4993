/*
 * Listens to booking update events for the main activity. For each non-null updated booking, it
 * logs the booking key and phase name. If the phase is 110 or 55, it opens a payment dialog whose
 * OK button goes to a PaymentErrorClickListener, which opens that booking's details. Deletions,
 * insertions and the start and end of syncs are ignored.
 */
package com.dorsavia.android.driver;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.BookingUpdateListener;
import com.dorsavia.android.driver.util.PhaseNames;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.Logger;

class MainBookingUpdateListener implements BookingUpdateListener {

    final MainActivity activity;

    MainBookingUpdateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBookingUpdated(BookingData booking) {
        // Null updates are skipped without logging.
        if (booking != null) {
            Logger.logInfo("Received an updated booking '" + booking.getBookingKey()
                    + "' at state " + PhaseNames.getName(booking.getPhase()));


            // The listener keeps this exact booking, so the details screen opened from the dialog
            // is for the booking that triggered it.
            PaymentErrorClickListener listener = new PaymentErrorClickListener(this, booking);

            // Phase 110 uses the payment-failed title and suggestion, and phase 55 the
            // delayed-processing texts. Both pass 1 as createDialog's first argument and share the
            // same OK listener.
            if (booking.getPhase() == 110) {
                activity.createDialog(1, activity.getString(R.string.booking_payment_failed), activity.getString(R.string.booking_payment_failed_suggestion), activity.getString(R.string.dialog_button_ok), listener);
            }
            else if (booking.getPhase() == 55) {
                activity.createDialog(1, activity.getString(R.string.booking_payment_payment_processing_delayed), activity.getString(R.string.booking_payment_payment_processing_delayed_suggestion), activity.getString(R.string.dialog_button_ok), listener);
            }

        }
    }

    @Override
    public void onBookingDeleted(BookingData booking) {
    }

    @Override
    public void onBookingInserted(BookingData booking) {
    }

    @Override
    public void onSyncStarted() {
    }

    @Override
    public void onSyncFinished() {
    }
}
