package com.dorsavia.android.driver.callbacks;

/**
 * Callbacks of the map fragment to its host activity.
 */
public interface MapActionListener {

    /**
     * Called when the user has moved the map (drag / zoom).
     */
    void onMapMovedByUser();
}
