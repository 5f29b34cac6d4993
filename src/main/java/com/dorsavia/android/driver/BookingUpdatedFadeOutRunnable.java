/*
 * Posted 4000 ms after a booking update, this plays the fade_out animation on the updated banner
 * with the screen's animationListener attached.
 */
package com.dorsavia.android.driver;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ridehail.driver.R;

class BookingUpdatedFadeOutRunnable implements Runnable {
    final BookingDetailsActivity activity;

    BookingUpdatedFadeOutRunnable(BookingDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
        fadeOut.setAnimationListener(activity.animationListener);
        activity.findViewById(R.id.booking_updated_container).startAnimation(fadeOut);
    }
}
