package com.dorsavia.android.driver.callbacks;

/**
 * Callbacks of the SMS message picker to its host activity.
 */
public interface SendSmsCallback {

    /**
     * Called when the user cancelled.
     */
    void onCancelled();

    /**
     * Called with the chosen message template.
     *
     * @param messageResId string resource id of the message
     */
    void onTemplateMessage(int messageResId);

    /**
     * Called with a message the user typed.
     *
     * @param message the message text
     */
    void onCustomMessage(String message);
}
