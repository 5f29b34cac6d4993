package com.dorsavia.android.driver.callbacks;

/**
 * Callbacks of the host activity about the driver's state.
 */
public interface DriverStatusBarListener {

    /**
     * Updates the driver status buttons to the current driver status.
     */
    void updateDriverStatusButtons();
}
