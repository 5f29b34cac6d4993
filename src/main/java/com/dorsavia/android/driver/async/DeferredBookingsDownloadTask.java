package com.dorsavia.android.driver.async;

import android.os.AsyncTask;

import com.dorsavia.android.driver.model.DriverProfileData;

/**
 * This task downloads the completed and cancelled bookings from the server
 *
 */
class DeferredBookingsDownloadTask extends AsyncTask<Void, Void, Integer > 
{  
	final ActiveBookingManager outer;
	
	/**
	 * Creates a deferred bookings download task.
	 * @param outer active booking manager
	 */
	DeferredBookingsDownloadTask(ActiveBookingManager outer)
    {
    	super();
		this.outer = outer;
	}
	
    @Override
    protected Integer doInBackground(Void... params) 
    {
    	return downloadBookings(params);
    }
    
    @Override
    protected void onPostExecute(Integer result) 
    {
    	onBookingsDownloaded(result);
    }
    
    /**
     * This is the actual logic for downloading the bookings
     */
    protected Integer downloadBookings(Void... params)
    {
    	int result = -2;
    	try
    	{
        	DriverProfileData profile = DriverStateManager.getInstance(outer.application).getDriverProfile();

        	// Force download bookings.
        	outer.downloadBookings(profile.getAccessToken(), profile, "completed,cancelled", false);
        	
    		result = 1;
    	}
    	catch(Exception ex)
    	{
    	}
    	
        return result;
    }	
    
    /**
     * This is called when the download has completed
     */
    protected void onBookingsDownloaded(Integer apiResult) 
    {
    	// reset the counter
    	if (apiResult.intValue() == 1)
    	{
    		outer.downloadRetriesLeft.set(0);
			// tell the booking listeners to refresh
			outer.dispatchBookingEvent(3, null);
    	}
    	else
    	{
    		// retry while attempts remain
    		if (outer.downloadRetriesLeft.decrementAndGet() >= 0)
    		{
    			outer.downloadDeferredBookings();
    		}
    	}
    }
}
