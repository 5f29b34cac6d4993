package com.dorsavia.android.driver.async;

/**
 * A booking to fetch after a push. With applyOverrides set, the push's mode and timeout replace
 * what the booking JSON says.
 */
class BookingFetchRequest
{
	final ActiveBookingManager outer;

	String pk;
	boolean applyOverrides = false;
	int bookingMode;
	int timeout;

	BookingFetchRequest(ActiveBookingManager outer)
	{
		this.outer = outer;
	}
}
