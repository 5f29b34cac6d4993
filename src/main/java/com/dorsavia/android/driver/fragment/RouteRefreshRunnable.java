package com.dorsavia.android.driver.fragment;

import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.AppUtils;

/**
 * While a route refresh is scheduled, fetches the shown booking's road route again every minute.
 */
class RouteRefreshRunnable implements Runnable {

    final MainMapFragment fragment;

    RouteRefreshRunnable(MainMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.refreshScheduled) {
            BookingData booking = fragment.booking;
            if (booking != null && booking.getDropoffLocation() != null) {
                AppUtils.execute(new BookingDirectionsTask(fragment, booking));
            }
            fragment.handler.postDelayed(this, 60000);
        }
    }
}
