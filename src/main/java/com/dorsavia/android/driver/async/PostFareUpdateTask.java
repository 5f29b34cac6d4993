/*
 * Posts a booking's fare data for the driver on a background thread, then handles the reply on the
 * main thread. From the reply it takes the total cost and, for each distance or duration the
 * booking overrides, the server's confirmed value. These are copied onto the locally stored
 * booking, found again by pk, which is saved through the manager. A failed request, or a booking
 * no longer stored, is reported as a phase error. The manager's refreshPending flag is cleared at
 * the end.
 */
package com.dorsavia.android.driver.async;

import android.os.AsyncTask;

import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.domain.DriverApi;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.Logger;

import org.json.JSONObject;

/**
 * This task updates a booking.
 *
 */
class PostFareUpdateTask extends AsyncTask<Void, Void, ApiResult > 
{    
	final ActiveBookingManager outer;
	
	private long localId = -1;
	private int phase = 0;
	private final BookingData booking;
	
	public PostFareUpdateTask(ActiveBookingManager outer, BookingData booking)
    {
    	super();
		this.outer = outer;
		this.booking = booking;
		this.localId = this.booking.getLocalId();
		this.phase = this.booking.getPhase();
	}
	
    @Override
    protected ApiResult doInBackground(Void... params) 
    {
		return postFareUpdate(params);
    }
    
    @Override
    protected void onPostExecute(ApiResult result) 
    {
    	onFareUpdatePosted(result);
    }
    
    /**
     * This is the actual logic of sending the updated booking object to server.
     */
    protected ApiResult postFareUpdate(Void... params)
    {
        // Starts as an empty ApiResult, so an exception from updateFare still hands
        // onFareUpdatePosted an object; its status then sends it down the failure branch.
        ApiResult result = new ApiResult();
        Logger.logInfo("Posting updated booking " + booking.getBookingKey());
        
        DriverApi api = DriverApi.getInstance(outer.application);
        try
        {
        	result = api.updateFare(DriverStateManager.getInstance(outer.application).getDriverKey(), this.booking);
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
     * @param result result object contains the fare data in JSON format
     */
    protected void onFareUpdatePosted(ApiResult result)
    {
        // Only status 1 is read as success; any other status reports the result's message to the
        // phase listeners.
        if (result.getStatus() == 1)
        {
        	try
        	{
				Logger.logDebug("Updated booking object received");

				JSONObject apiResult = result.getJson();
				Double fare = null;
				Double overriddenDistance = null;
				Integer overriddenDuration = null;
				if (apiResult.has("fare"))
				{
					JSONObject fareObject = apiResult.optJSONObject("fare");

					if (fareObject.has("total_cost"))
					{
						fare = fareObject.optDouble("total_cost");
					}

					// The distance and duration are read only when the booking itself carries an
					// override, so a fare-only update copies just total_cost.
					if (this.booking.hasOverriddenDistance())
					{
						if (fareObject.has("distance"))
						{
							JSONObject distanceObject = fareObject.optJSONObject("distance");
							if (distanceObject != null)
							{
								// A missing km reads as -1. That fails the >= 0 check and leaves
								// overriddenDistance null, so the stored distance is kept. For
								// example, km 12.5 is set on this booking and later on the stored
								// copy.
								overriddenDistance = distanceObject.optDouble("km", -1);
								if (overriddenDistance != null && overriddenDistance >= 0)
								{
									this.booking.setOverriddenDistance(overriddenDistance);
									Logger.logDebug("received a confirmation to the distance, old = " + this.booking.getOverriddenDistance() + ", new = " + overriddenDistance);
								}
								else
								{
									Logger.logError("distance km is missing");
									overriddenDistance = null;
								}
							}
							else
							{
								Logger.logError("distance object is missing");
							}
						}
					}

					if (this.booking.hasOverriddenDuration())
					{
						if (fareObject.has("duration"))
						{
							JSONObject durationObject = fareObject.optJSONObject("duration");
							if (durationObject != null)
							{
								// As with km, a missing raw_duration gives -1 and leaves the
								// stored duration untouched; for example, 900 is copied as 900
								// seconds.
								overriddenDuration = durationObject.optInt("raw_duration", -1);

								if (overriddenDuration != null && overriddenDuration >= 0)
								{
									this.booking.setOverriddenDuration(overriddenDuration);
									Logger.logDebug("received a confirmation to the duration, old = " + this.booking.getOverriddenDuration() + ", new = " + overriddenDuration);
								}
								else
								{
									Logger.logError("distance km is missing");
									overriddenDuration = null;
								}
							}
							else
							{
								Logger.logError("distance object is missing");
							}
						}
					}
				}

				// The stored row is looked up again by driver id and pk rather than reusing
				// this.booking, so only price, distance and duration change on it.
				BookingData updatedBooking = BookingData.findBookingByKey(
					DriverStateManager.getInstance(outer.application).getDriverId(), this.booking.getPk());

				// is the booking still stored locally?
				if (updatedBooking != null)
				{
					// updated booking found with the pk, override price
					if (fare != null)
					{
						updatedBooking.setPrice(fare);
					}

					// update distance, if said so
					if (overriddenDistance != null)
					{
						updatedBooking.setOverriddenDistance(overriddenDistance);
					}

					if (overriddenDuration != null)
					{
						updatedBooking.setOverriddenDuration(overriddenDuration);
					}

					// update the booking
					outer.updateBooking(updatedBooking, false);
				}
				else
				{
					// A booking no longer stored locally is not recreated; the failure only goes
					// to the phase listeners.
					Logger.logError("Ignoring the received booking with different pk: " + this.booking.getBookingKey());
					outer.notifyPhaseError("Booking update failed.");
				}
			}
        	catch(Exception ex)
        	{
				// An error while reading the reply is only logged; no phase error is sent, and
				// refreshPending is still cleared below.
				Logger.logError("Error in processing the received updated booking object");
        	}
        }
        else
        {
        	outer.notifyPhaseError(result.getMessage());
        	Logger.logError("FAILED to update booking, errorMessage = " + result.getMessage());
        }
        
        // no more pending refresh request
		outer.refreshPending = false;
    }    
}
