package com.dorsavia.android.driver.async;

import android.os.AsyncTask;

import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.domain.DriverApi;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.Logger;

/**
 * This task updates a booking.
 *
 */
class PostBookingWithFlagTask extends AsyncTask<Void, Void, ApiResult > 
{    
	final ActiveBookingManager outer;
	
	private long localId = -1;
	private int phase = 0;
	private boolean confirm;
	
	private BookingData booking;
	
	public PostBookingWithFlagTask(ActiveBookingManager outer, BookingData booking, boolean confirm)
    {
    	super();
		this.outer = outer;
		this.booking = booking;
		this.localId = this.booking.getLocalId();
		this.phase = this.booking.getPhase();
		this.confirm = confirm;
	}
	
    @Override
    protected ApiResult doInBackground(Void... params) 
    {
		return postBookingWithFlag(params);
    }
    
    @Override
    protected void onPostExecute(ApiResult result) 
    {
    	onBookingWithFlagPosted(result);
    }
    
    /**
     * This is the actual logic of sending the updated booking object to server.
     */
    protected ApiResult postBookingWithFlag(Void... params)
    {
        ApiResult result = new ApiResult();
        Logger.logInfo("Posting updated booking " + booking.getBookingKey());
        
        DriverApi api = DriverApi.getInstance(outer.application);
        try
        {
        	result = api.updateBooking(DriverStateManager.getInstance(outer.application).getDriverKey(), this.booking, this.confirm);
        }
        catch (Exception ex) 
        { 
        	Logger.logError("Booking update posting failed, booking = " + booking.getBookingKey());
        }
        
        return result;
    }	
    
    /**
     * This method is called when the booking object is updated and result is returned.
     * 
     * @param result result object contains the updated booking data in JSON format
     */
    protected void onBookingWithFlagPosted(ApiResult result)
    {
        if (result.getStatus() == 1)
        {
        	try
        	{
				Logger.logDebug("Updated booking object received");
				
				BookingData updatedBooking = new BookingData(
					result.getJson().getJSONObject("booking"));

				// updated booking same local pk?
				if (booking.getPk().equals(updatedBooking.getPk()))
				{
					// replace local booking info with remote updates
					updatedBooking.setLocalId(this.localId);
					updatedBooking.setDriverId(booking.getDriverId());
					updatedBooking.setPhase(this.phase, false);
						
					// update the booking
					outer.updateBooking(updatedBooking, false);
				}
				else
				{
					Logger.logError("Ignoring the received booking with different pk: " + updatedBooking.getBookingKey());
					outer.notifyPhaseError("Booking update failed.");
				}

        	}
        	catch(Exception ex)
        	{
				Logger.logError("Error in processing the received updated booking object");
        	}
        }
        else
        {
        	outer.notifyPhaseError(result.getMessage());
        	Logger.logError("FAILED to update booking, errorMessage = " + result.getMessage());
        }
        
        // no more pending update request
        outer.updatePending = false;
    }    
}
