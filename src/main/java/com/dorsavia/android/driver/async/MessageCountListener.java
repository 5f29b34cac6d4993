package com.dorsavia.android.driver.async;

/**
 * Receives the value MessageDispatcher passes after each saved message.
 */
public interface MessageCountListener
{
    /**
     * Called by dispatcher when unread messages change.
     * 
     * @param newValue
     *            the new count
     */
    void onCountChanged(int newValue);
}
