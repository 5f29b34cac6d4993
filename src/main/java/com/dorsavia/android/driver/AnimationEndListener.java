/*
 * When the animation it listens to ends, hides the activity's booking_updated_container view;
 * start and repeat do nothing.
 */
package com.dorsavia.android.driver;

import android.view.View;
import android.view.animation.Animation;

import com.ridehail.driver.R;

/**
 * Hides the "booking updated" banner once its fade-out has run.
 */
class AnimationEndListener implements Animation.AnimationListener {
    final BookingDetailsActivity activity;

    AnimationEndListener(BookingDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // nothing
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE also frees the banner's layout space, so nothing blank is left where it was.
        activity.findViewById(R.id.booking_updated_container).setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // nothing
    }
}
