package com.dorsavia.android.driver.async;

import android.content.Intent;
import android.os.AsyncTask;

import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.domain.DriverApi;
import com.dorsavia.android.driver.service.CoreService;
import com.cylavik.util.Logger;

/**
 * Task for driver status update.
 */
class DriverStatusTask extends AsyncTask<Integer, Void, ApiResult>
{
	/**
	 * New driver status.
	 */
	private int status = 0;
	final DriverStateManager stateManager;
	
	DriverStatusTask(DriverStateManager stateManager) {
		this.stateManager = stateManager;
	}
	
	/**
	 * Change the driver status on the server.
	 */
	@Override
	protected ApiResult doInBackground(Integer... params) {
		// update status
		this.status = params[0].intValue();
		// The status kept in the field is read again in onPostExecute, which AsyncTask runs after
		// this method.
		ApiResult result = new ApiResult();
		
		Logger.logInfo("Starting set driver status task. New status: " +
				this.status);
		
		// perform api call
		DriverApi api = DriverApi.getInstance(stateManager.app);
		try
		{
			// Any exception, including a profile cleared by a logout, leaves the empty result
			// created above.
			result = api.switchDriverStatus(stateManager.driverProfile.getAccessToken(), this.status);
		} catch (Exception e) {
			// failure is reported through the result
		}
		return result;
		
	}
	
	/**
	 * Handle the result of the status update API call.
	 */
	@Override
	protected void onPostExecute(ApiResult result)
	{
		// status update OK?
		if (result.getStatus() == 1)
		{
			// active profile exists?
			if (stateManager.driverProfile != null)
			{
				// update profile
				stateManager.driverProfile.setStatus(this.status).updateInDatabase();
				
				// notify listeners
				stateManager.notifyStatusListeners(true);
				// The service starts only after a successful update with a profile present. A
				// failure to start it is swallowed, since listeners were already told about the
				// success.
				try
				{   // start service
					Intent intent = new Intent(stateManager.app, CoreService.class);
		        	intent.putExtra("profile", stateManager.driverProfile);
					stateManager.app.startService(intent);
				} catch (Exception e) {
					// service start failure is ignored
				}
			} else {
				
				// driver logged out in the mean time
				Logger.logError("No active driver profile anymore, " +
					"possibly user logged out while AsyncTask was executing " +
					"on background");
				// Listeners get false even though the server accepted the change.
				stateManager.notifyStatusListeners(false);
			}
		} else {
			
			// error handling
			Logger.logError("Failed to set driver status with API: " +
				result.getStatus());
			// Every non-1 status, including an exception during the call, ends here with false.
			stateManager.notifyStatusListeners(false);
		}
	}
}
