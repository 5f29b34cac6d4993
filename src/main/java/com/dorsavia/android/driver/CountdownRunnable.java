package com.dorsavia.android.driver;

/**
 * Posted when the offer is shown and removed on accept, decline and destroy. The seconds label
 * itself is written on every tick of the accept button by BookingOfferCountdownListener, so
 * nothing is left for this runnable to do.
 */
class CountdownRunnable implements Runnable {
    final BookingOfferActivity activity;

    CountdownRunnable(BookingOfferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // the countdown text follows the accept button's ticks
    }
}
