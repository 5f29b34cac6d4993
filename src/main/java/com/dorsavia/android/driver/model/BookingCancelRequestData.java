package com.dorsavia.android.driver.model;

import com.dorsavia.android.driver.model.base.BookingOfficeActionRequestBaseData;

/**
 * An office's cancellation of a booking, from a cancelled-booking push: the booking's server pk
 * (getPk) and the JSON.
 */
public class BookingCancelRequestData extends BookingOfficeActionRequestBaseData {
	protected long driverId;

	public BookingCancelRequestData(String json) {
		super(json);
	}

	public void setDriverId(long driverId) {
		this.driverId = driverId;
	}
}
