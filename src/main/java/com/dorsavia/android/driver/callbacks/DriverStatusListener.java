package com.dorsavia.android.driver.callbacks;

/**
 * Receives the result of a driver status change from the DriverStateManager.
 */
public interface DriverStatusListener {

    /**
     * Called when a driver status change has finished.
     *
     * @param status the driver status
     * @param success true if the status update was successful
     */
    void onStatusChanged(int status, boolean success);
}
