/*
 * Hosts the account screens: it opens on the home fragment and swaps in the account list or
 * account creation fragment when asked. While the screen is resumed, profileListener is registered
 * with DriverStateManager, and a progress indicator shows in every state except LOGGED_OUT;
 * onPause undoes both. Selecting a profile checks GPS first and then network, loads the profile,
 * and either logs in at once or first runs PinActivity under request code 1. An OK result from
 * PinActivity carries the profile back into the same login path. switchToProfile starts a login
 * only while the state manager reports logged out, and shows progress when the login call returns
 * true.
 */
package com.dorsavia.android.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import helpers.AlertHelper;
import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.callbacks.FragmentNavigationListener;
import com.dorsavia.android.driver.callbacks.ProfileListener;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.fragment.AccountCreationFragment;
import com.dorsavia.android.driver.fragment.AccountListFragment;
import com.dorsavia.android.driver.fragment.AccountsHomeFragment;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.cylavik.util.ActivityLauncher;

public class AccountsActivity extends BaseActivity implements FragmentNavigationListener {

    /**
     * Added in onResume and removed in onPause, so it gets driver state changes only while this
     * screen is in the foreground.
     */
    protected ProfileListener profileListener = new AccountsProfileListener(this);
    boolean gpsDialogShown = false;

    @Override
    protected boolean keepScreenOn() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts_activity);
        // Every creation, including a recreation, starts again on the home fragment.
        showFragmentOptionalBack(new AccountsHomeFragment(),false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DriverStateManager stateManager = DriverStateManager.getInstance(WebnetApplication.getInstance());
        if (stateManager!=null) {
            stateManager.addStateListener(profileListener);
            // Progress stays up in any state but LOGGED_OUT, so a login started by switchToProfile
            // still shows as busy after the screen is resumed.
            if (stateManager.getState()!=DriverStateManager.LOGGED_OUT) {
                showProgress();
            } else {
                hideProgress();
            }
        }
        // Runs on every resume, not only on first creation.
        WebnetApplication.getInstance().checkAppVersion(this);
    }

    @Override
    protected void onPause() {
        DriverStateManager stateManager = DriverStateManager.getInstance(WebnetApplication.getInstance());
        if (stateManager!=null) {
            // Pairs with the add in onResume; it runs before super.onPause so the manager stops
            // calling this screen's listener once the screen is paused.
            stateManager.removeStateListener(profileListener);
            hideProgress();
        }
        super.onPause();
    }

    @Override
    public void showAccountList() {
        showFragment(new AccountListFragment());
    }

    @Override
    public void showAccountCreation() {
        showFragment(new AccountCreationFragment());
    }

    @Override
    public void selectProfile(Long profileId, Boolean switchToProfile) {
         // Counts failed checks. The network check and the profile load run only while this is
         // still 0, so with GPS off the driver sees the GPS dialog and no internet dialog.
         int numErrors = 0;
        // check if GPS is ok and request to fix it in case GPS is disabled
        boolean gpsEnabled = AlertHelper.isGpsEnabled(this);
        if (gpsEnabled!=true) {
            showGpsDisabledDialog();
            numErrors += (gpsEnabled ? 0 : 1);
        }
        // check if we have internet access
        if ((numErrors == 0) && !isNetworkAvailable()) {
            showErrorDialog(R.string.system_error_no_internet_connection);
            numErrors += 1;
        }
        // check if we have everything
        if (numErrors==0) {
            // retrieve profile
            DriverProfileData profile = DriverProfileData.load(profileId);
            // If DriverProfileData.load returns null, nothing further happens and no message is
            // shown.
            if (profile!=null) {
                // do we have pin?
                if (!profile.isPinNone()) {
                    // do we need to request the pin?
                    if (switchToProfile) {
                        Intent intent = new Intent();
                        intent.putExtra("profile",profile);
                        // Request code 1 is the one onActivityResult matches to resume the login.
                        ActivityLauncher.startForResult(this, PinActivity.class, 1, intent);
                    } else {
                        switchToProfile(profile);
                    }
                } else {
                    switchToProfile(profile);
                }
            }
        }
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: // pin request
                // Only RESULT_OK continues; any other result from the PIN screen leaves the driver
                // state unchanged.
                switch (resultCode) {
                    case Activity.RESULT_OK:   // pin authenticated
                        // Expects the PIN screen to return the "profile" parcelable under the same
                        // key it was sent with.
                        switchToProfile(data.getExtras().getParcelable("profile"));
                        break;
                }
                break;
            default:
                // Request codes other than 1 are passed on to BaseActivity.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public void switchToProfile(DriverProfileData profile) {
        DriverStateManager stateManager = DriverStateManager.getInstance(WebnetApplication.getInstance());
        ActiveBookingManager manager = ActiveBookingManager.getInstance(WebnetApplication.getInstance());
        // The && chain runs left to right, so login is tried only while logged out, and progress
        // shows only when login returns true.
        if (stateManager != null && stateManager.isLoggedOut() && stateManager.login(profile, manager)) {
            showProgress();
        }
    }

    public void showGpsDisabledDialog() {
        gpsDialogShown = true;
        AccountsGpsSettingsListener listener = new AccountsGpsSettingsListener(this);
        AccountsCancelClickListener dialogClickCancelListener = new AccountsCancelClickListener(this);
        AlertHelper.showAlert(this, getString(R.string.generic_dialog_attention_title),
                getString(R.string.system_error_gps_not_enabled), R.drawable.ic_error_indicator,
                getString(R.string.generic_settings), listener,
                null, null,
                getString(R.string.dialog_button_cancel), dialogClickCancelListener);
    }
}
