package com.dorsavia.android.driver.callbacks;

import com.dorsavia.android.driver.model.BookingData;

/**
 * Callbacks of the booking view.
 */
public interface BookingCallbacks {

    /**
     * Set availability of the booking view.
     *
     * @param available the availability
     */
    void setAvailable(final Boolean available);

    /**
     * Set booking loading state.
     *
     * @param loading the loading state to set
     */
    void setLoading(final Boolean loading);

    /**
     * Get the current {@link com.dorsavia.android.driver.model.BookingData}.
     *
     * @return the current booking data
     */
    BookingData getBooking();

    /**
     * Display {@link com.dorsavia.android.driver.model.BookingData} in the booking view.
     *
     * @param booking the booking to display
     */
    void showBooking(final BookingData booking);

    /**
     * Display {@link com.dorsavia.android.driver.model.BookingData} in the booking view
     * at the specified batch index.
     *
     * @param booking the booking to display
     * @param batchIndex the booking batch index to display
     */
    void showBookingAt(BookingData booking, int batchIndex);

    /**
     * Clear booking data displayed in the booking view.
     */
    void clearBooking();

    /**
     * Set booking view enable state.
     *
     * @param enabled enable state to set
     */
    void setEnabled(Boolean enabled);

    /**
     * Request a booking view refresh.
     */
    void refresh();

    /**
     * Reset booking view (remove visible {@link com.dorsavia.android.driver.model.BookingData}).
     */
    void resetView();
}
