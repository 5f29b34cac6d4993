/*
 * Colors its fragment's status bar to match each reported driver status. It does this only while
 * the fragment is added and its activity exists and is not finishing; otherwise it logs a warning
 * and changes nothing.
 */
package com.dorsavia.android.driver.fragment;

import android.widget.FrameLayout;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.callbacks.DriverStatusListener;
import com.cylavik.util.Logger;

class DriverStatusColorListener implements DriverStatusListener {

    final DriverStatusColorBarFragment fragment;
    DriverStatusColorListener(DriverStatusColorBarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStatusChanged(int status, boolean success) {
        if (!fragment.isAdded()) {
            Logger.logWarn("Fragment isAdded() == false");
        } else if (fragment.activity == null || fragment.activity.isFinishing()) {
            Logger.logWarn("isFinishing() == true");
        } else {
            // A status outside 1 to 4, for example 0 or 5, matches no case and keeps this unknown
            // color.
            int bgColorResId = R.color.unknown;
            // Map the driver status code to its bar color.
            switch (status) {
                case 2:
                    bgColorResId = R.color.driverStatusOnABreak;
                    break;
                case 1:
                    bgColorResId = R.color.driverStatusAvailable;
                    break;
                case 4:
                    bgColorResId = R.color.driverStatusFlagDown;
                    break;
                case 3:
                    bgColorResId = R.color.driverStatusEndOfShift;
                    break;
            }

            // The container lookup can return null when the view holds no such container; in that
            // case an error is logged and nothing is painted.
            FrameLayout container = (FrameLayout) fragment.getView().findViewById(R.id.driver_status_color_bar_fragment_container);
            if (container != null)
                container.setBackgroundColor(fragment.getResources().getColor(bgColorResId));
            else
                Logger.logError("FrameLayout == null");
        }
    }
}
