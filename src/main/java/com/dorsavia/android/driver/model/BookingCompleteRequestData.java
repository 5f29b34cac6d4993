package com.dorsavia.android.driver.model;

import com.dorsavia.android.driver.model.base.BookingOfficeActionRequestBaseData;

/**
 * An office's completion of a booking, from a completed-booking push: the booking's server pk
 * (getPk) and the JSON.
 */
public class BookingCompleteRequestData extends BookingOfficeActionRequestBaseData {
	protected long driverId;

	public BookingCompleteRequestData(String json) {
		super(json);
	}

	public void setDriverId(long driverId) {
		this.driverId = driverId;
	}
}
