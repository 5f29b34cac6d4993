package com.dorsavia.android.driver.async;

import com.dorsavia.android.driver.model.BookingData;

/**
 * A phase change queued while another one is in progress.
 */
class PhaseRequest
{
	final ActiveBookingManager outer;

	final BookingData booking;
	final int newPhase;
	final Object param;

	PhaseRequest(ActiveBookingManager outer, BookingData booking, int newPhase, Object param)
	{
		this.outer = outer;
		this.booking = booking;
		this.newPhase = newPhase;
		this.param = param;
	}
}
