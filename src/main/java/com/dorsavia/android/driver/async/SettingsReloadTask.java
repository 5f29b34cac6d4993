/*
 * Reloads the current driver's tracking settings from the server in the background and applies
 * them to the profile. doInBackground calls fetchSettings, which queries the API with the driver's
 * access token; onPostExecute hands the result to applySettings.
 * DriverStateManager.reloadDriverSettings starts it when the requested pk matches the logged-in
 * driver.
 */
package com.dorsavia.android.driver.async;

import android.os.AsyncTask;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.domain.DriverApi;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.cylavik.util.JsonUtils;
import com.cylavik.util.Logger;

import org.json.JSONObject;

/**
 * Settings update task.
 */
public class SettingsReloadTask extends AsyncTask<Void, Void, ApiResult> {
    
    final DriverStateManager stateManager;

    protected SettingsReloadTask(DriverStateManager stateManager) {
    	this.stateManager = stateManager;
	}
    
    protected ApiResult fetchSettings(Void... arg0) {
        
        // fetch settings
        Logger.logDebug("Reloading driver settings...");
        // Returned as-is if the API call throws, so failures reach applySettings as a result
        // object rather than an exception.
        ApiResult result = new ApiResult();
        DriverApi api = DriverApi.getInstance(stateManager.app);
        try {
            
            // download settings
            result = api.getDriverSettings(stateManager.getDriverKey());
        } catch (Exception e) {
            
            // error, keep old settings
        }
        return result;
    }
    
    protected void applySettings(ApiResult result) {
        // Only status 1 counts as success; anything else just logs and keeps the existing
        // settings.
        if (result.getStatus() == 1) {
            Logger.logDebug("Settings: " + result.getJson());
            
            DriverProfileData profile = stateManager.getDriverProfile();
            // Can be null if the driver logged out while the request ran, since logout saves a
            // null profile.
            if (profile != null) {
                
                // update driver profile with new settings
                JSONObject tracking = JsonUtils
                    .getJsonObject(result.getJson(), "tracking");
                // Missing frequency values fall back to 10 and 0; for example, a tracking object
                // holding only frequency 5 gives frequency 5 and interval 0. The profile is saved
                // before the location helper reads it.
                profile.setTrackingProviderName(JsonUtils.getString(tracking, "engine"))
                    .setDistanceUnitName(JsonUtils.getString(tracking, "measure"))
                    .setTrackingFrequency(
                        JsonUtils.getInt(tracking, "frequency", Integer.valueOf(10))
                            .intValue())
                    .setTrackingInterval(
                        JsonUtils.getInt(tracking, "frequency_idle", Integer.valueOf(0))
                            .intValue()).updateInDatabase();
                // apply settings through location helper
                WebnetApplication.getLocationHelper().updateTrackingMode();
            } else {
                Logger.logDebug("driver profile is null?");
            }
        } else {
            Logger.logDebug("Failed to update driver settings");
        }
    }
    
	@Override
    protected ApiResult doInBackground(Void... args) {
        return fetchSettings(args);
    }
    
    @Override
    protected void onPostExecute(ApiResult result)
    {
    	// Runs on the UI thread after the fetch, so the profile update and the tracking-mode
    	// change happen there.
    	applySettings(result);
    }
}
