package com.dorsavia.android.driver.async;

import com.dorsavia.android.driver.model.BookingData;

/**
 * Receives the booking store events from the {@link ActiveBookingManager}.
 */
public interface BookingUpdateListener {

    /**
     * Called when a booking was inserted.
     *
     * @param booking the inserted booking
     */
    void onBookingInserted(BookingData booking);

    /**
     * Called when a booking was removed.
     *
     * @param booking the removed booking
     */
    void onBookingDeleted(BookingData booking);

    /**
     * Called when a booking was updated.
     *
     * @param booking the updated booking
     */
    void onBookingUpdated(BookingData booking);

    /**
     * Called when a refresh of the bookings was requested.
     */
    void onSyncStarted();

    /**
     * Called when the bookings were refreshed.
     */
    void onSyncFinished();
}
