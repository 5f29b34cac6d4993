package com.dorsavia.android.driver.async;

import android.os.AsyncTask;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.domain.DriverApi;
import com.dorsavia.android.driver.event.OfficeStageEvent;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.model.OfficeStageRequestData;
import com.cylavik.util.Toasts;

import de.greenrobot.event.EventBus;

/**
 * This task loads an office and posts its stage event.
 *
 */
public class OfficeStageTask extends AsyncTask<Void, Void, Integer > 
{    
	final OfficeManager owner;
	
	protected OfficeStageRequestData request = null;
	protected OfficeData office = null;

	/**
	 * Creates an Async task for loading an office and posting its stage
	 * @param owner office manager
	 * @param request office stage request
	 */
	public OfficeStageTask(OfficeManager owner, OfficeStageRequestData request)
    {
    	super();
		this.owner = owner;
		this.request = request;
	}
	
    @Override
    protected Integer doInBackground(Void... params) 
    {
    	return loadOffice(params);
    }
    
    @Override
    protected void onPostExecute(Integer result) 
    {
    	postStageEvent(result);
    }
    
    
    /**
     * Loads the office from local DB or from the server.
     * If office does not exist in DB, it downloads it from the server.
     * When the office is loaded, it will be used to post the stage event.
     * 
     * @param voids unused
     * @return null, or -1 when loading failed (postStageEvent then shows the error)
     */
    protected Integer loadOffice(Void... voids)
    {
    	Integer result = null;
    	
    	// does exist in DB?
    	office = OfficeData.findByDriverAndPk(DriverStateManager.getInstance(owner.application).getDriverId(), request.getName());
    			
    	try 
    	{
    		// fetch office, if one is not loaded
    		if (office == null)
    		{
        		ApiResult apiResult = DriverApi.getInstance(WebnetApplication.getCurrent()).getOffice(DriverStateManager.getInstance(owner.application).getDriverKey(), request.getName());
    			if (apiResult.getStatus() == 1)
    			{
    				office = new OfficeData(apiResult.getJson().getJSONObject("office"));
    			}
    		}
    	}
    	catch (Exception ex)
    	{
    		result = -1;
    	}    	
    	
        return result;
    }

	/**
	 * If we have a office, we post it the stage event.
	 * 
	 * @param result result of the web request
	 */
	protected void postStageEvent(Integer result)
	{
		if (result != null)
		{
			Toasts.showError(R.string.office_search_error_seaching_fleets);
		}
		if (office != null)
		{
			// only update if stage changes; an office fetched from the server is not stored yet
			if (office.getId() < 0 || office.getDriverStage() != request.getDriverStage())
			{
				office.setDriverStage(request.getDriverStage());
				if (office.getId() < 0) {
					office.setDriverLocalId(DriverStateManager.getInstance(owner.application).getDriverId()).save();
				} else {
					office.update();
				}
				
				WebnetApplication.playSoundMaybeVibrate(20, true);
				
				// office counts for stages 2, 3 and 4
				EventBus.getDefault().post(new OfficeStageEvent(request, OfficeData.countByStage(DriverStateManager.getInstance(owner.application).getDriverId(), 2),
					OfficeData.countByStage(DriverStateManager.getInstance(owner.application).getDriverId(), 3),
					OfficeData.countByStage(DriverStateManager.getInstance(owner.application).getDriverId(), 4)));
			}
		}
	}
}
