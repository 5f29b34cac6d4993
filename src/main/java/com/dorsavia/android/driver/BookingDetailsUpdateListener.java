/*
 * Applies booking updates and deletions to the booking details screen. An update for the shown
 * booking replaces activity.booking and rebinds the views. When nothing more is pending, it also
 * shows the updated banner, which BookingUpdatedFadeOutRunnable fades out later. A deletion of the
 * shown booking tells the driver that the office cancelled it and closes the screen.
 */
package com.dorsavia.android.driver;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.BookingUpdateListener;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.Logger;
import com.cylavik.util.Toasts;

import java.util.Locale;

class BookingDetailsUpdateListener implements BookingUpdateListener {
    final BookingDetailsActivity activity;

    BookingDetailsUpdateListener(BookingDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBookingUpdated(BookingData booking) {
        Logger.logDebug("Booking " + activity.booking.getBookingKey() + " updated");
        if(!activity.booking.getPk().equals(booking.getPk())) {
            return;
        }
        activity.booking = booking;
        activity.bindBooking();
        // The updated banner appears only when no further update is pending; fadeOutRunnable runs
        // 4000 ms later.
        if (!activity.bookingManager.isUpdatePending()) {
            activity.findViewById(R.id.booking_updated_container).setVisibility(View.VISIBLE);
            activity.handler.postDelayed(activity.fadeOutRunnable, 4000);
        }
        // Progress is hidden only for the shown booking; updates for other bookings return before
        // reaching this line.
        activity.hideProgress();
    }

    @Override
    public void onBookingDeleted(BookingData booking) {
        // Progress is hidden before the pk check, so a deletion of any booking clears it.
        activity.hideProgress();
        if (booking == null || !activity.booking.getPk().equals(booking.getPk())) {
            return;
        }
        Toasts.showErrorText(String.format(Locale.getDefault(), activity.getString(R.string.event_log_booking_handling_cancelled_by_office_fmt), booking.getBookingKey()));
        activity.setResult(Activity.RESULT_OK, new Intent());
        activity.finish();
    }

    @Override
    public void onBookingInserted(BookingData booking) {
        // nothing
    }

    @Override
    public void onSyncStarted() {
        // nothing
    }

    @Override
    public void onSyncFinished() {
        // nothing
    }
}
