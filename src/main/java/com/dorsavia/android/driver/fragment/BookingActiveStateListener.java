/*
 * Passes state callbacks for the active booking to a BookingActiveFragment, acting only on
 * callbacks whose booking pk matches the fragment's cached booking. Phases 40 and 45 refresh the
 * fragment's views, so the drop button follows the current phase. A failed state change unlocks
 * the activity. When updates stop, the activity is unlocked only if no update request is pending;
 * a pending request is left to the update listener, which clears it on the server reply.
 */
package com.dorsavia.android.driver.fragment;

import com.dorsavia.android.driver.async.BookingStateListener;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.Logger;

/** Reacts to state changes of the active booking while the passenger is on board. */
class BookingActiveStateListener implements BookingStateListener {

    final BookingActiveFragment fragment;

    BookingActiveStateListener(final BookingActiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStateChangeFailed(final BookingData booking, final String errorMessage) {
        Logger.logError("State change failed, bookingPk = " + (booking != null ? booking.getPk() : null)
                + ", message = " + errorMessage);
        // This unlocks only for a failure on this fragment's own booking. fragment.booking is
        // dereferenced here, so it must already be set.
        if ((booking != null) && fragment.booking.getPk().equals(booking.getPk())) {
            fragment.unlockActivity();
        }
    }

    @Override
    public void onUpdatesStarted(final int newPhase) {
        // not interested
    }

    @Override
    public void onStateChanged(final int newPhase, final BookingData booking) {
        if ((booking == null) || !fragment.booking.getPk().equals(booking.getPk())) {
            return;
        }
        // Phases 0 to 30 and phase 60 are only logged, and any other phase is ignored.
        switch (newPhase) {
            case 0:
            case 10:
            case 15:
            case 20:
            case 30:
                Logger.logError("Ignoring the invalid state change, not an expected state for active booking. newPhase = " + newPhase);
                break;

            case 40:
            case 45:
                Logger.logDebug("State changed, but nothing to be done here related to the change. newPhase = " + newPhase);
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
    public void onUpdatesStopped(final int newPhase) {
        // While updatePending is true, the lock stays until BookingActiveUpdateListener receives
        // the updated booking.
        if (!fragment.updatePending) {
            fragment.updatePending = false;
            fragment.unlockActivity();
        }
    }
}
