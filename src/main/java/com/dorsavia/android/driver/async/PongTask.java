package com.dorsavia.android.driver.async;

import android.os.AsyncTask;

import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.domain.DriverApi;
import com.dorsavia.android.driver.model.PongData;
import com.cylavik.util.Logger;

/**
 * This task sends a pong to the server.
 *
 */
public class PongTask extends AsyncTask<PongData, Void, ApiResult > 
{    
	final PingHandler owner;
	
	protected PongTask(PingHandler owner)
    {
    	super();
		this.owner = owner;
	}
	
    @Override
    protected ApiResult doInBackground(PongData... params) 
    {
    	return sendPong(params);
    }
    
    @Override
    protected void onPostExecute(ApiResult result) 
    {
    	onPongSent(result);
    }

    /**
     * Sends the pong to the server.
     * @param params pong to send
     */
    protected ApiResult sendPong(PongData... params)
    {
        PongData data = params[0];
        ApiResult result = new ApiResult();
        
        DriverApi api = DriverApi.getInstance(owner.application);
        try
        {
            result = api.sendPong(DriverStateManager.getInstance(owner.application).getDriverKey(), data);
        }
        catch (Exception ex) {}
        
        return result;
    }
    
    protected void onPongSent(ApiResult apiResult) 
    {
        if (apiResult.getStatus() == 1)
        {
            Logger.logDebug("OK. Pong sent"); 
        }
        else
        {
            Logger.logError("FAILED to send pong");
        }    	
    }	
}
