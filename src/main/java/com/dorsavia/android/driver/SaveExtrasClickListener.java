/*
 * Saves the edited extras. With no changes the screen simply closes; otherwise the list is written
 * into the active booking and sent through requestUpdate. The screen then stays open with progress
 * shown until ExtrasBookingUpdateListener sees the updated booking and closes it.
 */
package com.dorsavia.android.driver;

import android.view.View;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.util.Logger;
import com.cylavik.util.Toasts;

class SaveExtrasClickListener implements View.OnClickListener {
    final ExtrasActivity activity;

    SaveExtrasClickListener(ExtrasActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.extras == null) {
            return;
        }
        if (!activity.extrasChanged) {
            Logger.logDebug("ExtrasActivity finished, no changes in the extras");
            activity.finish();
        } else {
            // The manager's current active booking is used, not activity.booking, so the extras go
            // onto the latest copy.
            BookingData latestData = activity.bookingManager.getActiveBooking();
            if (latestData != null) {
                latestData.setExtras(activity.extras);
                // whether the office must confirm the update
                boolean osMustConfirm = false;
                if (activity.officeSettings == null) {
                    Logger.logError("Not having access to office settings");
                } else {
                    // Without office settings, the update is sent with osMustConfirm set to false.
                    osMustConfirm = activity.officeSettings.isAllowDriverInputExtras();
                }
                activity.bookingManager.requestUpdate(latestData, osMustConfirm);
                // requestPending makes the next matching update close the screen and keeps
                // progress visible until then.
                activity.requestPending = true;
                activity.showProgress();
            } else {
                Logger.logDebug("no active booking found (anymore) where to save the extras, possibly its cancelled or completed by office already");
                Toasts.showError(R.string.extras_related_booking_already_cancelled);
                // With no active booking there is nothing to save into, so the edits are dropped
                // and the screen closes.
                activity.finish();
            }
        }
    }
}
