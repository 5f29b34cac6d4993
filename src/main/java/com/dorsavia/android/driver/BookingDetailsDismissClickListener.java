/*
 * Click handler that only clears officeUpdateShown on the booking details screen, so the office
 * update notice counts as no longer shown.
 */
package com.dorsavia.android.driver;

import android.view.View;

class BookingDetailsDismissClickListener implements View.OnClickListener {
    final BookingDetailsActivity activity;

    BookingDetailsDismissClickListener(BookingDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.officeUpdateShown = false;
    }
}
