/*
 * Builds and shows the alert that GPS is not enabled, with a settings button backed by
 * GpsSettingsClickListener and a cancel button backed by ActiveBookingLogoutListener. Whether the
 * driver has an active booking is read once and decides both the cancel listener's behaviour and
 * its label: OK with a booking, the dashboard logout text without one.
 */
package com.dorsavia.android.driver;

import helpers.AlertHelper;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.core.WebnetApplication;

class GpsErrorDialogRunnable implements Runnable {

    final MainActivity activity;

    GpsErrorDialogRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Marks the GPS dialog as shown before the dialog appears.
        activity.gpsDialogShown = true;
        // Read once, when the dialog is built; the label and the listener keep this value even if
        // the booking state changes while the alert is open.
        boolean hasActiveBooking = ActiveBookingManager
                .getInstance(WebnetApplication.getAppContext())
                .hasActiveBooking();

        GpsSettingsClickListener settings = new GpsSettingsClickListener(this);
        // The listener receives the same flag that picks the label below, so the text the driver
        // sees matches what the button does.
        ActiveBookingLogoutListener cancel = new ActiveBookingLogoutListener(this,
                hasActiveBooking);

        String cancelLabel = activity.getString(R.string.dashboard_logout);
        if (hasActiveBooking) {
            cancelLabel = activity
                    .getString(R.string.dialog_button_ok);
        }

        AlertHelper.showAlert(activity,
                activity.getString(R.string.generic_dialog_attention_title),
                activity.getString(R.string.system_error_gps_not_enabled),
                R.drawable.ic_error_indicator,
                activity.getString(R.string.generic_settings), settings,
                null, null, cancelLabel, cancel);
    }
}
