package com.dorsavia.android.driver.async;

import android.os.AsyncTask;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.domain.DriverApi;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.Logger;

/**
 * This task tries to accept the booking.
 *
 */
class BookingAcceptTask extends AsyncTask<BookingData, Void, ApiResult > 
{    
	final ActiveBookingManager outer;
	private BookingData booking;
	
	/**
	 * Creates a booking accept task.
	 * @param outer active booking manager
	 */
	BookingAcceptTask(ActiveBookingManager outer)
    {
    	super();
		this.outer = outer;
	}
	
    @Override
    protected ApiResult doInBackground(BookingData... params) 
    {
    	return acceptBooking(params);
    }
    
    @Override
    protected void onPostExecute(ApiResult result) 
    {
    	onBookingAccepted(result);
    }
    
    /**
     * This is the actual logic for accepting the booking
     */
    protected ApiResult acceptBooking(BookingData... params)
    {
    	booking = params[0];
    	
        ApiResult result = new ApiResult();
        
        DriverApi api = DriverApi.getInstance(outer.application);
        try
        {
			String acceptBy = "auto-accept";
			int timeToAccept = 0;
			result = api.acceptOffer(DriverStateManager.getInstance(outer.application).getDriverKey(), booking.getPk(), acceptBy, timeToAccept);
        }
        catch (Exception ex) 
        {
            Logger.logException("error with accept api call", ex);
		}
        
        return result;
    }	
    
    /**
     * This is called when the request to accept the booking has completed
     */
    protected void onBookingAccepted(ApiResult apiResult) 
    {
        Logger.logInfo("RC: " + apiResult.getStatus());

        if (apiResult.getStatus() != 1)
		{
			Logger.logError("*** Accept booking failed. RETRY?! Shall let know driver about this?!");
		}
		else
		{
			// accepted: stored as phase 15, as an offer accepted on its screen is
			booking.setPhase(15, false);
			outer.updateBooking(booking, false);
		}
        
        // release the wakelock
        WebnetApplication.getCurrent().releaseWakeLock();
    }	
}
