package com.dorsavia.android.driver.callbacks;

/**
 * Callbacks of the booking managing panel to its host activity.
 */
public interface BookingActionListener {

    /**
     * Called when the panel's booking action has finished.
     */
    void onActionComplete();

    /**
     * Shows the booking managing panel.
     */
    void showBookingManaging();

    /**
     * Hides the booking managing panel.
     */
    void hideBookingManaging();
}
