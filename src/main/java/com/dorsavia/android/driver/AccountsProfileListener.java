/*
 * Reacts to driver login state changes for the accounts screen. Every state is logged. LOGGED_OUT
 * only unlocks the screen's UI. LOGGED_IN unlocks it, removes the listener held in the activity's
 * profileListener field from DriverStateManager, then starts MainActivity and finishes the
 * accounts screen.
 */
package com.dorsavia.android.driver;

import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.callbacks.ProfileListener;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.cylavik.util.ActivityLauncher;
import com.cylavik.util.Logger;

/**
 * Reacts to login state changes on the accounts screen. Only the logged-in and logged-out states
 * change the UI.
 */
class AccountsProfileListener implements ProfileListener {
    /**
     * The screen whose UI is unlocked and which is finished once login succeeds.
     */
    final AccountsActivity accountsActivity;

    AccountsProfileListener(AccountsActivity accountsActivity) {
        this.accountsActivity = accountsActivity;
    }

    @Override
    public void onStateChanged(DriverProfileData profile, int state) {
        // Unknown states are ignored.
        switch (state) {
            case DriverStateManager.INITIALIZED:
                Logger.logDebug("STATE_UNKNOWN");
                break;
            case DriverStateManager.LOGGING_IN:
                Logger.logDebug("STATE_LOGIN_IN_PROGRESS");
                break;
            case DriverStateManager.LOGGED_IN:
                Logger.logDebug("STATE_LOGGED_IN");
                accountsActivity.unlockUi();
                // Unregisters itself before finishing, so no later state change reaches the
                // finished activity.
                DriverStateManager
                        .getInstance(WebnetApplication.getAppContext())
                        .removeStateListener(
                                accountsActivity.profileListener);
                // MainActivity is launched from the accounts activity before that activity
                // finishes, so the launch still has a live activity to start from.
                ActivityLauncher.start(accountsActivity, MainActivity.class);
                accountsActivity.finish();
                break;
            case DriverStateManager.LOGGING_OUT:
                Logger.logDebug("STATE_LOGOUT_IN_PROGRESS");
                break;
            case DriverStateManager.LOGGED_OUT:
                Logger.logDebug("STATE_LOGGED_OUT");
                // Unlike LOGGED_IN, this state leaves the driver on the accounts screen, with the
                // UI usable again.
                accountsActivity.unlockUi();
                break;
            default:
                break;
        }
    }
}
