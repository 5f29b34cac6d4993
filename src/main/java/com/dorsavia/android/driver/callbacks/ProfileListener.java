package com.dorsavia.android.driver.callbacks;

import com.dorsavia.android.driver.model.DriverProfileData;

/**
 * Receives the driver's login state changes from the DriverStateManager.
 */
public interface ProfileListener {

    /**
     * Called when the login state changes.
     *
     * @param profile the driver profile, or null
     * @param state 0 init, 1 logging in, 2 logged in, 3 logging out, 4 logged out
     */
    void onStateChanged(DriverProfileData profile, int state);
}
