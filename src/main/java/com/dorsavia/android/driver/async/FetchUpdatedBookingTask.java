package com.dorsavia.android.driver.async;

import android.os.AsyncTask;

import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.domain.DriverApi;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.Logger;

import org.json.JSONObject;

class FetchUpdatedBookingTask extends AsyncTask<Void, Void, ApiResult>
{
	final ActiveBookingManager outer;

	private String bookingPk;
	private long driverId = -1;
	private boolean notify = false;

	public FetchUpdatedBookingTask(ActiveBookingManager outer, String bookingPk, long driverId, boolean notify)
	{
		super();
		this.outer = outer;
		this.bookingPk = bookingPk;
		this.driverId = driverId;
		this.notify = notify;
	}

	@Override
	protected ApiResult doInBackground(Void... params)
	{
		return fetchUpdatedBooking(params);
	}

	@Override
	protected void onPostExecute(ApiResult result)
	{
		onUpdatedBookingFetched(result);
	}

	/**
	 * This is the actual logic for the asynchronous process which runs in background
	 * waiting that the updated booking is loaded.
	 *
	 * @param params unused
	 *
	 * @return object which contains the booking in JSON format otherwise response
	 * contains error message.
	 */
	protected ApiResult fetchUpdatedBooking(Void... params)
	{
		ApiResult result = new ApiResult();

		Logger.logInfo("fetching updated booking details PK: " + bookingPk);

		DriverApi api = DriverApi.getInstance(outer.application);
		try
		{
			result = api.getBooking(DriverStateManager.getInstance(outer.application).getDriverKey(), bookingPk);
		}
		catch (Exception ex)
		{
		}

		return result;
	}

	/**
	 * This method is called when call {@link ApiResult call} has returned from the
	 * API call to get the updated booking.
	 *
	 * @param apiResult result object contains booking data in JSON format
	 */
	protected void onUpdatedBookingFetched(ApiResult apiResult)
	{
		if (apiResult.getStatus() == 1)
		{
			try
			{
				Logger.logDebug("updating booking: fetched");

				JSONObject booking = apiResult.getJson().getJSONObject("booking");
				BookingData data = new BookingData(booking);
				data.setDriverId(this.driverId);

				// update the booking
				outer.updateBooking(data, notify);
			}
			catch(Exception ex)
			{
				Logger.logException("update booking: FAILED to read the fetched booking", ex);
			}
		}
		else
		{
			Logger.logError("update booking: FAILED to fetch booking details with API");
		}
	}
}
