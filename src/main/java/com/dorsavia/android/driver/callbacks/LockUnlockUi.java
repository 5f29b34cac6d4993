package com.dorsavia.android.driver.callbacks;

/**
 * Locking and unlocking of the host activity's UI; every lock needs a matching unlock.
 */
public interface LockUnlockUi {

    /**
     * Locks the UI.
     *
     * @param delay the delay (in milliseconds) before showing a busy spinner
     */
    void lockUi(int delay);

    /**
     * Locks the UI with the default spinner delay.
     */
    void lockUiWithDefaultDelay();

    /**
     * Releases one lock of the UI.
     */
    void unlockUi();
}
