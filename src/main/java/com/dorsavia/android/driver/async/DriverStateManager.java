package com.dorsavia.android.driver.async;

import android.content.Context;
import android.content.SharedPreferences;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.callbacks.DriverStatusListener;
import com.dorsavia.android.driver.callbacks.ProfileListener;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.cylavik.util.AppUtils;
import com.cylavik.util.Logger;
import com.cylavik.util.Toasts;

import java.util.ArrayList;

/**
 * Driver state manager class, singleton - handles driver login and logout.
 */

public final class DriverStateManager
{
    
    /**
     * State managger preferences file name.
     */
    private static String prefsName = "state_manager";
    
    /**
     * Key for local database ID preference value.
     */
    private static String driverLocalIdKey = "sm_driver_local_id";
    
    /**
     * Key for application version code preference.
     */
    private static String versionKey = "sm_version";
    
    /**
     * DriverStateManager instance.
     */
    static volatile DriverStateManager instance = null;
    
    /**
     * Static, but assigned only in the constructor, so it is set once getInstance has run.
     */
    private static SharedPreferences prefs;
    
    /**
     * State to be logged-out.
     */
    public static final int LOGGED_OUT = 4;
    
    /**
     * State to be logged in.
     */
    public static final int LOGGED_IN = 2;
    
    /**
     * State for login-in-progress.
     */
    public static final int LOGGING_IN = 1;
    
    /**
     * State for logout-in-progress.
     */
    public static final int LOGGING_OUT = 3;
    
    /**
     * Initial state value.
     */
    public static final int INITIALIZED = 0;
    
    /**
     * Driver manager state value.
     */
    volatile int state = INITIALIZED;
    
    /**
     * Current driver profile.
     */
    volatile DriverProfileData driverProfile = null;
    
    /**
     * State listener list.
     */
    private ArrayList stateListeners = new ArrayList();
    
    /**
     * Status listener list.
     */
    protected ArrayList statusListeners = new ArrayList();
    
    /**
     * Application handle.
     */
    WebnetApplication app;
    
    /**
     * Initialize the driver manager with the application.
     * 
     * @param app
     *            application for preferences access
     */
    private DriverStateManager(WebnetApplication app) {
        
        // initialize instance members
        this.state = LOGGED_OUT;
        this.app = app;
        prefs = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        
        // restore driver profile
        if (prefs.getInt(versionKey, -1) == WebnetApplication.getVersionCode()) {
            // This code is reached only when the stored version code equals the current one, so
            // after an app update the saved login is ignored and the state stays LOGGED_OUT. -1 is
            // the value saveProfile stores for no profile.
            long id = prefs.getLong(driverLocalIdKey, -1L);
            if (id != -1L) {
                this.driverProfile = DriverProfileData.load(id);
                // If the saved profile can't be loaded, the state stays LOGGED_OUT.
                if (this.driverProfile != null) {
                    this.driverProfile.setAcceptsNotifications(true);
                    this.state = LOGGED_IN;
                    Logger.logInfo("Found logged-in driver profile");
                }
            }
        }
    }
    
    /**
     * Returns the instance of the state manager.
     * 
     * @param app
     *            application handle to be used in instance
     * @return reference to state manager
     */
    public static DriverStateManager getInstance(WebnetApplication app) {
        
        // Double-checked locking relies on instance being volatile. Only the first call's app is
        // used; later calls return the existing instance whatever app they pass.
        if (null == instance) {
            
            synchronized (DriverStateManager.class) {
                if (null == instance) {
                    instance = new DriverStateManager(app);
                }
            }
        }
        return instance;
    }
    
    /**
     * Returns the manager state value.
     * 
     * @return mState of manager
     */
    public int getState() {
        return this.state;
    }
    
    /**
     * Indicates whether there's a valid login.
     * 
     * @return TRUE driver is loged-in, FALSE - otherwise
     */
    public boolean isLoggedIn() {
        return this.state == LOGGED_IN;
    }
    
    public boolean isLoggedOut() {
        return this.state == LOGGED_OUT;
    }
    
    /**
     * Indicates whether logout can be initiated or not.
     * 
     * @param checkActiveBooking
     *            TRUE to check for active booking, FALSE - otherwise (do not check booking)
     * @return TRUE logout can be initiated (user is logged-in), FALSE - otherwise
     */
    public boolean canLogout(boolean checkActiveBooking) {
        
        // logged in already?
        boolean result = true;
        // Only LOGGED_IN allows logout, so a logout or login already in progress blocks another
        // logout.
        if (this.state != LOGGED_IN) {
            Logger.logWarn("Invalid state, mState = " + this.state);
            result = false;
        }
        
        // check active booking?
        if ((result) && (checkActiveBooking)) {
            ActiveBookingManager booking = ActiveBookingManager.getInstance(app);
            if (booking.hasActiveBooking()) {
                
                // logout is not possible while a booking is active
                result = false;
                Logger.logDebug("Cannot logout - active booking running");
            }
        }
        return result;
    }
    
    /**
     * -1 without a profile, the same value saveProfile stores for null.
     */
    public long getDriverId() {
        return (this.driverProfile != null ? this.driverProfile.getId() : -1L);
    }
    
    /**
     * Returns the driver access token.
     * 
     * @return driver access token or null if there's no driver profile
     */
    public String getDriverKey() {
        return (this.driverProfile != null ? this.driverProfile.getAccessToken() : null);
    }
    
    /**
     * Returns the driver profile.
     * 
     * @return driver profile reference
     */
    public DriverProfileData getDriverProfile() {
        return this.driverProfile;
    }
    
    /**
     * Stores the driver profile id in preferences and updates the profile reference.
     * 
     * @param profile
     *            driver profile to set
     * @param force
     *            TRUE to force state listener callbacks, FALSE otherwise
     */
    public void saveProfile(DriverProfileData profile, Boolean force) {
        
        // save profile id in preferences
        synchronized (instance) {
            
            // The id and the version code are written together, so the constructor's version check
            // applies to this id. This lock is the same one held by login, logout and the login
            // and logout tasks. Those tasks call saveProfile while already holding it, which
            // Java's reentrant monitors allow.
            SharedPreferences.Editor e = prefs.edit();
            long driverId = (profile != null ? profile.getId() : -1L);
            e.putLong(driverLocalIdKey, driverId);
            e.putInt(versionKey, WebnetApplication.getVersionCode());
            e.commit();
            
            // update profile reference
            this.driverProfile = profile;
        }
        
        // notify listeners
        if (force) {
            // The login and logout tasks pass false because they notify listeners themselves once
            // the state is final.
            refreshState();
        }
    }
    
    /**
     * Notifies and updates state for listeners.
     */
    public void refreshState() {
        notifyStateListeners(this.state);
    }
    
    /**
     * State listener notifier method.
     * 
     * @param state
     *            state value to be notified
     */
    void notifyStateListeners(int state) {
        
        // call listeners
        for (int i = 0; i < stateListeners.size(); i++) {
            // Entries are added only through addStateListener, so each one is a ProfileListener.
            ProfileListener listener = (ProfileListener) stateListeners.get(i);
            listener.onStateChanged(getDriverProfile(), state);
        }
    }
    
    /**
     * Registers a driver state listener. SELECTOR OPTIONS - see
     * {@link #addStateListener(ProfileListener, int)} for details.
     * 
     * @param listener
     *            to be registered
     */
    public void addStateListener(ProfileListener listener) {
        addStateListener(listener, 0);
    }
    
    /**
     * Registers a driver state listener.
     * 
     * @param listener
     *            to be registered
     * @param selector
     *            status selector: <br>
     *            0x1 - SILENT (no notification on registration) <br>
     *            0x0 - NON-SILENT (default)
     */
    public void addStateListener(ProfileListener listener, int selector) {
        // A duplicate registration is ignored, including its initial notification.
        if (!stateListeners.contains(listener)) {
            
            // add listener
            stateListeners.add(listener);
            
            // notify if non-silent mode is required
            if ((selector & 1) == 0) {
                // Bit 0 clear means notify immediately, so the default selector 0 notifies.
                // Status listeners use the opposite meaning.
                listener.onStateChanged(getDriverProfile(), this.state);
            }
        }
    }
    
    /**
     * Removes the driver state listener from list of listeners.
     * 
     * @param listener
     *            the listener to be removed
     */
    public void removeStateListener(ProfileListener listener) {
        
        // find listener in list
        int index = stateListeners.indexOf(listener);
        if (index != -1) {
            
            // remove listener
            stateListeners.remove(index);
        }
    }
    
    /**
     * Starts the login of driver: sets state to LOGGING_IN and starts logging in asynchronously.
     * 
     * @param profile
     *            driver profile to set
     * @param manager
     *            booking manager used for the active booking check
     * @return TRUE login process started (no check about actual success), FALSE - otherwise
     * @see LoginTask
     */
    public boolean login(DriverProfileData profile, ActiveBookingManager manager) {
        Logger.logDebugLocation();
        
        // logging in?
        synchronized (instance) {
            
            // not logged-in already?
            if (isLoggedOut()) {
                
                // login now
                WebnetApplication.getSessionHelper().refresh();
                
                // check if profile is not null
                if (null == profile) {
                    // A null profile is rejected only while logged out. In any other state login
                    // just returns false.
                    throw new RuntimeException("Profile is null!");
                }
                // State becomes LOGGING_IN before the task starts, so a second login call no
                // longer sees LOGGED_OUT and does not start another task.
                this.state = LOGGING_IN;
                AppUtils.execute(new LoginTask(this, profile, manager));
            }
        }
        // Any state other than LOGGING_IN means no login was started. Listeners are still notified
        // with the current state.
        if (this.state != LOGGING_IN) {
            
            // error - can not log in
            Toasts.showErrorText(this.app.getString(R.string.oauth_dialog_error_account_sign_in));
        }
        
        // notify listeners
        notifyStateListeners(this.state);
        return (this.state == LOGGING_IN);
    }
    
    /**
     * Logouts the driver from server, checking for active booking first.
     * 
     * @return see {@link #logout(boolean)} method
     */
    public boolean logout() {
        // Not silent, so an active booking blocks the logout.
        return logout(false);
    }
    
    /**
     * Logouts the driver from server asynchronously.
     * 
     * @param silent
     *            TRUE to force logout without checking for active booking
     * @return TRUE logout is processing OK, FALSE - otherwise (state not logged-in)
     */
    public boolean logout(boolean silent) {
        Logger.logDebug("Doing logout. Forced: " + silent);
        
        synchronized (instance) {
            
            // check logout is possible and no booking required
            if (canLogout(!silent)) {
                
                // start logout
                this.state = LOGGING_OUT;
                WebnetApplication.getSessionHelper().refresh();
                // The token is read now, before LogoutTask later clears the profile.
                AppUtils.execute(new LogoutTask(this, getDriverKey()));
            } else {
                Logger.logDebug("Cannot logout. Prerequisites are not met.");
            }
        }
        // Listeners hear only about a logout that started. A refused call is only logged.
        if (this.state == LOGGING_OUT) {
            
            // notify listeners
            notifyStateListeners(this.state);
        }
        return (this.state == LOGGING_OUT);
    }
    
    /**
     * Registers the driver status listener (called on status update).
     * 
     * @param listener
     *            listener instance to add to list
     */
    public void addStatusListener(DriverStatusListener listener) {
        addStatusListener(listener, 0);
    }
    
    /**
     * Registers the driver status listener.
     * 
     * @param listener
     *            listener instance to add to list
     * @param selector
     *            selector flags for listener: <br>
     *            0x1 - notify on registration <br>
     *            0x0 - no notification on registration (default)
     */
    public void addStatusListener(DriverStatusListener listener, int selector) {
        if (!this.statusListeners.contains(listener)) {
            
            // register listener
            this.statusListeners.add(listener);
            
            // notify if requested
            if ((selector & 1) != 0) {
                // Bit 0 set means notify here, the reverse of addStateListener. The reported
                // success is always true.
                listener.onStatusChanged(this.getDriverStatus(), true);
            }
        }
    }
    
    /**
     * Removes the status listener.
     * 
     * @param listener
     *            to be removed
     */
    public void removeStatusListener(DriverStatusListener listener) {
        // find listener
        int index = statusListeners.indexOf(listener);
        if (index != -1) {
            statusListeners.remove(index);
        }
    }
    
    /**
     * Notifies the status listeners.
     * 
     * @param success
     *            TRUE if previous status update was successful, FALSE - otherwise
     */
    final void notifyStatusListeners(boolean success) {
        for (int i = 0; i < statusListeners.size(); i++) {
            DriverStatusListener listener = (DriverStatusListener) statusListeners.get(i);
            listener.onStatusChanged(this.getDriverStatus(), success);
        }
    }
    
    /**
     * Returns the driver status value.
     * 
     * @return status code of driver
     */
    public int getDriverStatus() {
        // 0 when there is no profile.
        return this.driverProfile != null ? this.driverProfile.getStatus() : 0;
    }
    
    /**
     * Updates driver status (asynchronously) - to be called from UI thread. Handle result via
     * DriverStateManager status listeners.
     * 
     * @param newStatus
     *            new status code or 0
     */
    public void setDriverStatus(int newStatus, boolean hasBooking) {
        // is logged in?
        if (isLoggedIn()) {
            
            // has active booking?
            if (!hasBooking) {
                
                // set status via API
                AppUtils.execute(new DriverStatusTask(this),
                    new Integer[] { Integer.valueOf(newStatus) });
            } else {
                // Both refused paths report false right away, so each call leads to an
                // onStatusChanged either here or from DriverStatusTask.
                Logger.logError("Can't change while the active driver is having an active booking!");
                notifyStatusListeners(false);
            }
        } else {
            Logger.logError("There's no signed in driver!");
            notifyStatusListeners(false);
        }
    }
    
    /**
     * Reloads the driver settings via API.
     * 
     * @param pk
     *            driver PK from server
     */
    public void reloadDriverSettings(String pk) {
        if (driverProfile != null) {
            // Reload commands addressed to another driver's pk are dropped.
            if (this.driverProfile.getPk().equals(pk)) {
                AppUtils.execute(new SettingsReloadTask(this));
            } else {
                Logger.logDebug("Command for other driver. We: " + this.driverProfile.getPk()
                    + " requested for: " + pk + ". Dropping");
            }
        } else {
            Logger.logDebug("No driver is logged. Skipping");
        }
    }
    
}
