package com.dorsavia.android.driver.fragment.base;

/**
 * One reason the driver can pick when cancelling or giving back a booking.
 */
public class CancelReason {
    private final int id;
    private final String message;

    public CancelReason(int id, String message) {
        this.id = id;
        this.message = message;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
