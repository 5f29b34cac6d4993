/*
 * When clicked, opens BookingDetailsActivity for one booking. It passes the booking's getPk()
 * value as the "booking_id" extra and launches through ActivityLauncher, using the activity held
 * by the parent MainBookingUpdateListener.
 */
package com.dorsavia.android.driver;

import android.content.Intent;
import android.view.View;

import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.ActivityLauncher;

class PaymentErrorClickListener implements View.OnClickListener {
    final MainBookingUpdateListener parent;
    final BookingData bookingData;

    PaymentErrorClickListener(MainBookingUpdateListener parent, BookingData bookingData) {
        this.parent = parent;
        this.bookingData = bookingData;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(parent.activity,
                BookingDetailsActivity.class);
        intent.putExtra("booking_id", bookingData.getPk());
        ActivityLauncher.launchIntent(parent.activity, intent);
    }
}
