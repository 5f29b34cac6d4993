package com.dorsavia.android.driver.async;

import android.os.AsyncTask;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.domain.DriverApi;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.Logger;

/**
 * This task tries to decline the offer.
 *
 */
class BookingDeclineTask extends AsyncTask<BookingData, Void, ApiResult >
{
	final ActiveBookingManager outer;

	/**
	 * Creates a booking decline task.
	 * @param outer active booking manager
	 */
	BookingDeclineTask(ActiveBookingManager outer)
    {
    	super();
		this.outer = outer;
	}

	private BookingData booking;
    @Override
    protected ApiResult doInBackground(BookingData... params) 
    {
    	return declineBooking(params);
    }
    
    @Override
    protected void onPostExecute(ApiResult result) 
    {
    	onBookingDeclined(result);
    }
    
    /**
     * This is the actual logic for decline the booking
     */
    protected ApiResult declineBooking(BookingData... params)
    {
    	booking = params[0];
        ApiResult result = new ApiResult();
        
        DriverApi api = DriverApi.getInstance(outer.application);
        try
        {
			result = api.declineOffer(DriverStateManager.getInstance(outer.application).getDriverKey(), booking.getPk(), "user-decline", 0);
        }
        catch (Exception ex)
        {
            Logger.logException("error with decline api call", ex);
		}
        
        return result;
    }	
    
    /**
     * This is called when the request to decline the booking has completed
     */
    protected void onBookingDeclined(ApiResult apiResult)
    {
        Logger.logInfo("RC: " + apiResult.getStatus());

        if (apiResult.getStatus() == 1)
        {
        	Logger.logDebug("auto-decline successful for the booking #" + booking.getBookingKey());
        }
        else
        {
        	Logger.logError("auto-decline failed for the booking #" + booking.getBookingKey());
		}
        
        // allow phone to go to sleep
        WebnetApplication.getCurrent().releaseWakeLock();
    }
}
