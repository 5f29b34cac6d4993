package com.dorsavia.android.driver.fragment.dialog;

/**
 * Answers of the office action confirmation dialog to its host activity.
 */
public interface ConfirmDialogListener {

    /**
     * Called when the user declined the action.
     *
     * @param actionId the action that was asked for
     */
    void onConfirmCancelled(int actionId);

    /**
     * Called when the user confirmed the action.
     *
     * @param actionId the action that was asked for
     */
    void onConfirmed(int actionId);
}
