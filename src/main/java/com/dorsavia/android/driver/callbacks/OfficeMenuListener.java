package com.dorsavia.android.driver.callbacks;

/**
 * Callbacks of the menus to their host activity.
 */
public interface OfficeMenuListener {

    /**
     * Closes the sliding menus and shows the content.
     */
    void showSlidingContent();
}
