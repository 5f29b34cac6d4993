/*
 * Passes state callbacks for the active booking to a PaymentSummaryFragment, acting only on
 * callbacks whose booking pk matches the fragment's cached booking. Phases 50 and 55 refresh the
 * fragment's views. When updates stop, a pending complete request is cleared and the activity is
 * unlocked.
 */
package com.dorsavia.android.driver.fragment;

import com.dorsavia.android.driver.async.BookingStateListener;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.Logger;

class PaymentSummaryStateListener implements BookingStateListener {

    final PaymentSummaryFragment fragment;

    PaymentSummaryStateListener(final PaymentSummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStateChangeFailed(BookingData activeBooking, String errorMessage) {
        Logger.logError("State change failed, bookingPk = " + (activeBooking != null ? activeBooking.getPk() : null)
                + ", message = " + errorMessage);
    }

    @Override
    public void onStateChanged(int bookingPhase, BookingData activeBooking) {
        // fragment.booking is dereferenced here, so it must be non-null by the time callbacks
        // arrive; a null activeBooking is ignored.
        if ((activeBooking == null) || !fragment.booking.getPk().equals(activeBooking.getPk())) {
            return;
        }
        // Phases 0 to 45 are logged as errors and phase 60 as unimplemented. Any other phase, such
        // as 100, falls to the default and is ignored.
        switch (bookingPhase) {
            case 0:
            case 10:
            case 15:
            case 20:
            case 30:
            case 40:
            case 45:
                Logger.logError("Ignoring the invalid state change, not an expected state for active booking. newPhase = " + bookingPhase);
                break;

            case 50:
            case 55:
                Logger.logDebug("State changed, but nothing to be done here related to the change. newPhase = " + bookingPhase);
                fragment.refreshViews();
                break;

            case 60:
                Logger.logError("Ignoring the state change RATE, not an expected state because not implemented.");
                break;

            default:
                break;
        }
    }

    @Override
    public void onUpdatesStarted(int bookingPhase) {
        // not interested
    }

    @Override
    public void onUpdatesStopped(final int bookingPhase) {
        // Without a pending complete request, the lock is left as it is.
        if (!fragment.completeRequestPending) {
            return;
        }
        fragment.completeRequestPending = false;
        fragment.unlockActivity();
    }
}
