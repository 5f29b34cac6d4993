/*
 * Handles the result of a driver status request. If the main activity was waiting for a status
 * update, it unlocks the UI and clears the pending flag, so only the first result unlocks. Any
 * unsuccessful result shows a generic server error toast.
 */
package com.dorsavia.android.driver;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.callbacks.DriverStatusListener;
import com.cylavik.util.Toasts;

class MainRequestResultListener implements DriverStatusListener {
    final MainActivity activity;

    MainRequestResultListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStatusChanged(int requestID, boolean successful) {
        if (activity.statusUpdatePending) {
            activity.unlockUi();
            activity.statusUpdatePending = false;
        }

        if (!successful) {
            Toasts.showError(R.string.generic_server_error);
        }
    }
}
