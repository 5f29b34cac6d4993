package com.dorsavia.android.driver.async;

/**
 * Posted with a delay by BookingPhaseTask for phase 100. It refreshes the booking using the pk and
 * booking key captured before the active booking was cleared.
 */
class DelayedBookingCommand implements Runnable {
    /**
     * Booking PK
     */
    private final String bookingPk;
    /**
     * Booking key
     */
    private final String bookingKey;
    final BookingPhaseTask task;
    
    /**
     * Initializes the task instance with PK and booking key.
     * 
     * @param pk
     *            booking pk to refresh from server
     * @param bookingKey
     *            booking key
     */
    DelayedBookingCommand(BookingPhaseTask task, String pk, String bookingKey) {
        this.task = task;
        this.bookingPk = pk;
        this.bookingKey = bookingKey;
    }
    
    @Override
    public void run() {
        // download requested booking
        task.bookingManager.refreshActiveFromServer(bookingPk, bookingKey);
    }
}
