package com.dorsavia.android.driver.callbacks;

import com.dorsavia.android.driver.model.BookingData;

/**
 * Callbacks of the booking view.
 */
public interface BookingCallbacks {

    /**
     * Move the booking view's camera to the booking's pickup.
     *
     * @param settle true to move the camera at once, false to animate it
     */
    void showPickup(final Boolean settle);

    /**
     * Move the booking view's camera to the booking's dropoff.
     *
     * @param settle true to move the camera at once, false to animate it
     */
    void showDropoff(final Boolean settle);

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
     * in the given phase.
     *
     * @param booking the booking to display
     * @param phase the booking phase to display it in
     */
    void showBookingAt(BookingData booking, int phase);

    /**
     * Make the booking view's camera follow the driver.
     */
    void startFollowing();

    /**
     * Frame the booking's whole route (pickup, via points and dropoff) in the booking view.
     *
     * @param snap true to move the camera at once, false to animate it
     */
    void showRoute(Boolean snap);

    /**
     * Frame the route to the pickup and the driver in the booking view.
     */
    void showRouteToPickup();

    /**
     * Stop the booking view's camera following the driver.
     */
    void stopFollowing();
}
