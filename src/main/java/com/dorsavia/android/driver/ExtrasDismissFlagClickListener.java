/*
 * Clears officeUpdateNotified but leaves the extras screen open, so only the office update notice
 * is dismissed.
 */
package com.dorsavia.android.driver;

import android.view.View;

class ExtrasDismissFlagClickListener implements View.OnClickListener {
    final ExtrasActivity activity;

    ExtrasDismissFlagClickListener(ExtrasActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.officeUpdateNotified = false;
    }
}
