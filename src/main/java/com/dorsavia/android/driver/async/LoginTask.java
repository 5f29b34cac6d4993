package com.dorsavia.android.driver.async;

import android.os.AsyncTask;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.model.EventData;
import com.cylavik.util.Logger;
import com.cylavik.util.Toasts;

/**
 * Runs loginDriver on a worker thread. The manager is LOGGING_IN meanwhile and ends LOGGED_IN or
 * LOGGED_OUT in handleLoginResult.
 */
class LoginTask extends AsyncTask<Void, Void, ApiResult> {
    /**
     * Call performance measure.
     */
    private long startTime;
    /**
     * Driver profile to be logged-in
     */
    private volatile DriverProfileData profile;
    /**
     * Booking manager instance used for the active booking check.
     */
    private ActiveBookingManager bookingManager;
    /*
     * State manager handle.
     */
    final DriverStateManager stateManager;

    /**
     * Initializes the login task.
     * 
     * @param profile
     *            {@link DriverProfileData} instance with profile info to be used
     */
    public LoginTask(DriverStateManager stateManager, DriverProfileData profile, ActiveBookingManager bookingManager) {
    	this.stateManager = stateManager;
        this.profile = profile;
        this.bookingManager = bookingManager;
    }

    /**
     * Sets up the async-task pre-execute task. Resets API statistics.
     */
    @Override
    protected void onPreExecute() {
        
        // init stats
        this.startTime = System.currentTimeMillis();
        // Runs on the main thread before doInBackground. Statistics start from zero for this
        // session, and startTime is used for the duration log.
        ApiStatistics.getInstance(stateManager.app).reset();
    }
    
    /**
     * Performs the login request to API.
     * 
     * @param arg0
     *            empty placeholder
     * @return {@link ApiResult} instance
     */
    protected ApiResult performLogin(Void... arg0) {
        Logger.logDebug("Logging driver to the server...");
        return stateManager.app.loginDriver(this.profile);
    }
    
    /**
     * Processes the login result. Saves driver profile, updates the driver status and restarts the
     * location helper. In failure case keeps the driver logged out, and notifies user through
     * toaster.
     * 
     * @param result
     *            {@link ApiResult} instance returned by server
     */
    protected void handleLoginResult(ApiResult result) {
        Logger.logDebug("LoginAsyncTask took " + (System.currentTimeMillis() - this.startTime)
            + "ms.");
        if (result.getStatus() == 1) {
            // Same lock as the DriverStateManager methods. State is set to LOGGED_IN before
            // saveProfile, and saveProfile passes false so listeners are notified only once at the
            // end.
            synchronized (DriverStateManager.instance) {
                
                // login successful - enable notifications
                this.profile.setAcceptsNotifications(true);
                this.profile.updateInDatabase();
                
                // update driver manager state
                stateManager.state = DriverStateManager.LOGGED_IN;
                
                // save profile in preferences
                stateManager.saveProfile(this.profile, false);
            }
            
            // active booking check
            boolean hasBooking = false;
            // A null manager is treated as no active booking. setDriverStatus below needs the
            // state already LOGGED_IN, which was set above.
            if (null != bookingManager) {
                hasBooking = bookingManager.hasActiveBooking();
            } else {
                Logger.logError("BookingManager == null, should not! Now assuming that "
                    + "there's no active booking.");
            }
            
            // update driver status
            this.stateManager.setDriverStatus(this.profile.getStatus(), hasBooking);
            
            // restart location helper
            WebnetApplication.getLocationHelper().updateTrackingMode();
            
            // download deferred bookings
            ActiveBookingManager.getInstance(stateManager.app).downloadDeferredBookings();
            
            // log event locally
            EventData.createAndSaveFromResource(R.string.event_log_sign_in);
            
            // Answers log
            Answers.getInstance().logLogin(
                new LoginEvent().putMethod("dorsavia-api").putSuccess(true));
        } else {
            // The saved profile id is cleared and the state becomes LOGGED_OUT, so the next start
            // does not restore this profile.
            synchronized (DriverStateManager.instance) {
                
                // login not successful - driver is still logged out
                this.profile.setAcceptsNotifications(false);
                
                // update driver manager state
                stateManager.state = DriverStateManager.LOGGED_OUT;
                stateManager.saveProfile(null, false);
                
                this.profile.updateInDatabase();
                if (result.getErrorCode() == 401) {
                    this.profile.deleteFromDatabase();
                }
                
                // Answers login fail log
                Answers.getInstance().logLogin(
                    new LoginEvent().putMethod("dorsavia-api").putSuccess(false));
            }
            
            // show toaster error
            Toasts.showErrorText(this.stateManager.app.getString(R.string.oauth_dialog_error_account_sign_in)
                + "\n\n" + result.getMessage());
        }
        // Listeners hear the final state once on both paths.
        this.stateManager.notifyStateListeners(this.stateManager.state);
    }
    
    @Override
    protected ApiResult doInBackground(Void... params) {
    	return performLogin(params);
    }
    
    @Override
    protected void onPostExecute(ApiResult result) {
    	handleLoginResult(result);
    }
}
