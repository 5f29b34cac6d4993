package com.dorsavia.android.driver.async;

import android.os.AsyncTask;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.domain.DriverApi;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.Logger;

import org.json.JSONObject;

/**
 * This task fetched the booking details using API.
 *
 */
class FetchBookingTask extends AsyncTask<BookingFetchRequest, Void, ApiResult >
{
	final ActiveBookingManager outer;

	private long driverId;

	/**
	 * This task tries to load the newly offered booking
	 * @param outer the owner of this nested class is {@link ActiveBookingManager} object
	 */
	public FetchBookingTask(ActiveBookingManager outer, long driverId)
    {
    	super();
		this.outer = outer;
		this.driverId = driverId;
	}

	private BookingFetchRequest request;
    @Override
    protected ApiResult doInBackground(BookingFetchRequest... params) 
    {
    	return fetchBooking(params);
    }
    
    @Override
    protected void onPostExecute(ApiResult result) 
    {
    	onBookingFetched(result);
    }
    
    /**
     * This is the actual logic for the asynchronous process which runs in background
     * waiting that newly received booking is loaded. 
     * 
     * @param params fetch request which stores booking's primary key value.
     * @return object which contains the new booking in JSON format otherwise response
     * contains error message.
     */
    protected ApiResult fetchBooking(BookingFetchRequest... params)
    {
    	request = params[0];
        ApiResult result = new ApiResult();
        Logger.logInfo("Fetching booking details PK: " + request.pk);

		DriverApi api = DriverApi.getInstance(outer.application);
        try
        {
			result = api.getBooking(DriverStateManager.getInstance(outer.application).getDriverKey(), request.pk);
        }
        catch (Exception ex)
        {
        }
        
        return result;
    }    
    
    /**
     * This method is called when call {@link ApiResult call} has returned from the 
     * API call to attempt to get and initialise the new booking which notification 
     * has received.
     * 
     * @param apiResult result object contains new booking request data in JSON format
     */
    protected void onBookingFetched(ApiResult apiResult) 
    {
        if (apiResult.getStatus() == 1)
        {
        	try
        	{
				Logger.logDebug("Booking fetched");

                JSONObject booking = apiResult.getJson().getJSONObject("booking");

                Logger.logDebug("New booking fetched with current_status: " + booking.optString("current_status", "STATUS FIELD MISSING!") + ", bookingPk=" + booking.optString("pk", "PK MISSING!"));

                BookingData data = new BookingData(booking);
                if (request.applyOverrides)
                {
                    data.setDriverId(this.driverId);
                    data.setBookingMode(request.bookingMode);
                    data.setTimeout(request.timeout);
                }
                
                // queue it for processing.
                outer.queueOffer(data);
        	}
        	catch(Exception ex)
        	{
        		// release the wakelock
                WebnetApplication.getCurrent().releaseWakeLock();
			}
        }
        else
        {
        	Logger.logError("FAILED to fetch booking details with API");
            
            // release the wakelock
            WebnetApplication.getCurrent().releaseWakeLock();
        }        
    }		
}
