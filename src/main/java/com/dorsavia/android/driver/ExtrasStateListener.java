/*
 * Handles state events for the booking being edited on the extras screen. A failed change always
 * shows a toast, and it closes the screen when it concerns this booking or no booking at all. A
 * phase change for this booking first replaces activity.booking, then closes the screen for the
 * phases that end editing. Progress is hidden when updates stop, unless a save is still waiting
 * for its reply.
 */
package com.dorsavia.android.driver;

import android.text.TextUtils;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.BookingStateListener;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.Logger;
import com.cylavik.util.Toasts;

class ExtrasStateListener implements BookingStateListener {
    final ExtrasActivity activity;

    ExtrasStateListener(ExtrasActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStateChangeFailed(BookingData booking, String message) {
        if (TextUtils.isEmpty(message)) {
            // An empty message becomes "---", so the formatted toast still has text in its slot.
            message = "---"; // some default value
        }
        String out = String.format(activity.getString(R.string.extras_update_failed_fmt), message);
        Toasts.showErrorText(out);
        Logger.logError("State change failed, bookingPk = " + (booking != null ? booking.getPk() : null) + ", message = " + message);

        // close the activity unless the failure belongs to another booking
        if(booking == null || activity.booking.getPk().equals(booking.getPk())) {
            activity.finish();
        }
    }

    @Override
    public void onStateChanged(int newPhase, BookingData booking) {
        if (booking == null || !activity.booking.getPk().equals(booking.getPk())) {
            return;
        }
        // update the reference so the latest / correct is here
        activity.booking = booking;
        // Phases 0, 10, 15, 70, 75, 80, 81 and 100 close the screen; 20 to 55 keep it open; 60 and
        // unlisted phases only log or do nothing.
        switch (newPhase) {
            case 0:
            case 10:
            case 15:
                // this should not happen here..
                Logger.logError("Closing the extras dialog because of the invalid state change, not an expected state for active booking. newPhase = " + newPhase);
                activity.finish();
                break;
            case 20:
            case 30:
            case 40:
            case 45:
            case 50:
            case 55:
                // no need to finish
                Logger.logDebug("State changed, but nothing to be done here related to the change. newPhase = " + newPhase);
                break;
            case 60:
                Logger.logError("Ignoring the state change RATE, not an expected state because not implemented.");
                break;
            case 70:
            case 75:
            case 80:
            case 81:
                Logger.logDebug("External source for active booking state change, newPhase =" + newPhase);
                activity.finish();
                break;
            case 100:
                Logger.logError("Invalid state change, cannot be changed to COMPLETED (by driver) while editing extras.");
                activity.finish();
                break;
            default:
                // not important changes
                break;
        }
    }

    @Override
    public void onUpdatesStarted(int phase) {
        // nothing
    }

    @Override
    public void onUpdatesStopped(int phase) {
        // While a save is pending, progress stays up until ExtrasBookingUpdateListener receives
        // the updated booking.
        if (!activity.requestPending) {
            activity.hideProgress();
        }
    }
}
