/*
 * Drives the offer screen's countdown: each tick writes the remaining seconds into
 * secondsLeftView. At zero, the booking mode decides whether the offer is accepted or declined, in
 * either case with 0 seconds left.
 */
package com.dorsavia.android.driver;

import com.ridehail.driver.R;
import com.cylavik.util.Logger;
import com.cylavik.widget.TimeoutListener;

import java.util.Locale;

class BookingOfferCountdownListener implements TimeoutListener {
    final BookingOfferActivity activity;

    BookingOfferCountdownListener(BookingOfferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onWarning() {
        // nothing to do here
    }

    @Override
    public void onValueChanged(int secondsRemaining) {
        // Read on every tick; for example, 12 seconds remaining is formatted into the
        // seconds_to_fmt text as 12.
        String format = activity.getString(R.string.seconds_to_fmt);
        activity.secondsLeftView.setText(String.format(Locale.getDefault(), format, secondsRemaining));
    }

    @Override
    public void onTimeout() {
        // 0 = accept on timeout
        // 10 = decline on timeout
        switch (activity.booking.getBookingMode()) {
            case 0:
                activity.acceptBooking("timeout-accept", 0);
                break;
            case 10:
                activity.declineBooking("timeout-decline", 0);
                break;
            default:
                Logger.logError("Unknown booking mode: " + activity.booking.getBookingMode());
                // unknown modes are declined
                activity.declineBooking("user-decline", 0);
                break;
        }
    }
}
