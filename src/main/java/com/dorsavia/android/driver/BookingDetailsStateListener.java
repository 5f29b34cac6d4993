/*
 * Reacts to booking state events on the booking details screen. A failure reporting "Not found"
 * removes the booking and falls back to the screen's own booking when the event carries none.
 * Phase changes for other bookings are ignored. Most known phases rebind the views, while phase 20
 * hands the booking to MainActivity and closes this screen with RESULT_OK. The start and stop of
 * updates show and hide the progress indicator.
 */
package com.dorsavia.android.driver;

import android.app.Activity;
import android.content.Intent;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.BookingStateListener;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.Logger;
import com.cylavik.util.Toasts;

class BookingDetailsStateListener implements BookingStateListener {
    final BookingDetailsActivity activity;

    BookingDetailsStateListener(BookingDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStateChangeFailed(BookingData booking, String message) {
        Logger.logError("State change failed, bookingPk = " + (booking != null ? booking.getPk() : null) + ", message = " + message);
        // Only the exact text "Not found" triggers removal; any other message is just logged.
        if ("Not found".equals(message)) {
            if (booking == null) {
                booking = activity.booking;
            }
            if (booking != null) {
                ActiveBookingManager.getInstance(WebnetApplication.getInstance()).removeBooking(booking);
            } else {
                // Reached only when neither the event nor the screen has a booking.
                Toasts.showError(R.string.msg_unknown_error_body);
            }
        }
    }

    @Override
    public void onStateChanged(int newPhase, BookingData booking) {
        // Compares by pk, so an updated copy of the same booking still counts as this screen's
        // booking.
        if (booking == null || !activity.booking.getPk().equals(booking.getPk())) {
            return;
        }
        switch (newPhase) {
            case 0:
                Logger.logError("Ignoring the invalid state change, not an expected state for a booking. newPhase = " + newPhase);
                break;
            case 10:
            case 15:
            case 30:
            case 40:
            case 45:
            case 50:
            case 55:
            case 70:
            case 75:
            case 80:
            case 81:
            case 100:
                Logger.logDebug("State (possibly) changed, refreshing views newPhase = " + newPhase);
                activity.bindBooking();
                break;
            case 20:
                // Phase 20 leaves this screen; with FLAG_ACTIVITY_SINGLE_TOP, a MainActivity
                // already on top receives the booking_id through onNewIntent instead of being
                // created again.
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra("booking_id", activity.booking.getPk());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                activity.setResult(Activity.RESULT_OK, new Intent());
                activity.finish();
                break;
            case 60:
                Logger.logError("Ignoring the state change RATE, not an expected state because not implemented.");
                break;
            // Phases not listed, such as 25, land here and change nothing.
            default:
                // not important changes
                break;
        }
    }

    @Override
    public void onUpdatesStarted(int phase) {
        // The phase is unused; progress follows start and stop alone.
        activity.showProgress();
    }

    @Override
    public void onUpdatesStopped(int phase) {
        activity.hideProgress();
    }
}
