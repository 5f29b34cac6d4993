package com.dorsavia.android.driver.async;

/**
 * Posted with a delay by BookingPhaseTask for phase 100. It refreshes the booking using the pk and
 * token captured before the active booking was cleared.
 */
class DelayedBookingCommand implements Runnable {
    /**
     * Booking PK
     */
    private final String bookingKey;
    /**
     * Booking token
     */
    private final String bookingToken;
    final BookingPhaseTask task;
    
    /**
     * Initializes the task instance with PK and token.
     * 
     * @param pk
     *            booking key to refresh from server
     * @param token
     *            booking token
     */
    DelayedBookingCommand(BookingPhaseTask task, String pk, String token) {
        this.task = task;
        this.bookingKey = pk;
        this.bookingToken = token;
    }
    
    @Override
    public void run() {
        // download requested booking
        task.bookingManager.refreshActiveFromServer(bookingKey, bookingToken);
    }
}
