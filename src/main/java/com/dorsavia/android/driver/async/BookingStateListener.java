package com.dorsavia.android.driver.async;

import com.dorsavia.android.driver.model.BookingData;

/**
 * Receives the active booking's phase changes from the {@link ActiveBookingManager}.
 */
public interface BookingStateListener {

    /**
     * Called when the active booking's phase has changed, and on registration with flag 1.
     *
     * @param phase the new phase
     * @param booking the active booking, or null
     */
    void onStateChanged(int phase, BookingData booking);

    /**
     * Called when a phase change request failed.
     *
     * @param booking the active booking
     * @param message the error message
     */
    void onStateChangeFailed(BookingData booking, String message);

    /**
     * Called before a phase change request is processed.
     *
     * @param phase the current phase
     */
    void onUpdatesStarted(int phase);

    /**
     * Called after a phase change request has been processed.
     *
     * @param phase the current phase
     */
    void onUpdatesStopped(int phase);
}
