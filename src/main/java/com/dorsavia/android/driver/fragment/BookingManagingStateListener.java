/*
 * Forwards each phase change of the active booking to the booking panel, which picks and swaps its
 * child screen. Failures and the start or stop of updates are ignored.
 */
package com.dorsavia.android.driver.fragment;

import com.dorsavia.android.driver.async.BookingStateListener;
import com.dorsavia.android.driver.model.BookingData;

/**
 * Hands every phase change of the active booking to the booking panel.
 */
class BookingManagingStateListener implements BookingStateListener {

    /**
     * This is the panel that receives the phases; it is set once, when the panel creates its
     * listener field.
     */
    final BookingManagingFragment fragment;

    BookingManagingStateListener(BookingManagingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStateChanged(int phase, BookingData booking) {
        // showPhase returns early when the phase maps to the screen already shown, so a repeated
        // phase swaps nothing.
        fragment.showPhase(phase, booking);
    }

    @Override
    public void onStateChangeFailed(BookingData booking, String message) {
    }

    @Override
    public void onUpdatesStarted(int phase) {
    }

    @Override
    public void onUpdatesStopped(int phase) {
    }
}
