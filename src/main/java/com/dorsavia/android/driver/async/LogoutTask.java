package com.dorsavia.android.driver.async;

import android.os.AsyncTask;

import com.dorsavia.android.driver.domain.DriverApi;

/**
 * The local logout in onPostExecute runs whatever the server outcome was, so the state always ends
 * LOGGED_OUT.
 */
public class LogoutTask extends AsyncTask<Void, Void, LogoutResult> {
    /**
     * Driver access token.
     */
    private String accessToken;
    final DriverStateManager stateManager;
    
    /**
     * Initializes the logout task.
     * 
     * @param accessToken
     *            access token of driver
     */
    public LogoutTask(DriverStateManager stateManager, String accessToken) {
    	this.stateManager = stateManager;
        // accessToken holds the access token passed in by logout().
        this.accessToken = accessToken;
    }
    
	@Override
	protected void onPreExecute() {
		// not needed
	}

	@Override
	protected LogoutResult doInBackground(Void... args) {
		return performLogout(args);
	}
    
    /**
     * Performs logout: calls the API logout and the application's driver logout.
     * 
     * @param arg0
     *            empty placeholder
     */
    protected LogoutResult performLogout(Void... arg0) {
        
        LogoutResult result = new LogoutResult(stateManager);
        
        try {
            // perform API logout
            DriverApi.getInstance(stateManager.app).logout(this.accessToken);
            
            // Runs only if the API logout did not throw. Status 1 requires both calls to succeed.
            stateManager.app.logoutDriver(stateManager.driverProfile);
            result.setStatus(1);
        } catch (Exception e) {
            // status stays 0
        }
        
        return result;
        
    }
    
    /**
     * Handles the result of logout.
     */
	@Override
	protected void onPostExecute(LogoutResult result) {
		// Runs on the main thread whatever result.status is. It clears the saved profile id, then
		// refreshState notifies listeners.
		synchronized (DriverStateManager.instance) {
	        
	        // logout successful/not successful - disable notifications
	        this.stateManager.driverProfile.setAcceptsNotifications(false);
	        this.stateManager.driverProfile.updateInDatabase();
	        
	        // driver completed logout - state changes to LOGGED_OUT
	        stateManager.state = DriverStateManager.LOGGED_OUT;
	        stateManager.saveProfile(null, false);
	    }
	    
	    // notify state listeners
	    stateManager.refreshState();
	}

}
