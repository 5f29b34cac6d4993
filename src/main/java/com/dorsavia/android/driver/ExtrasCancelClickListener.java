/*
 * Cancel button on the extras screen: clears officeUpdateNotified and closes the screen without
 * sending the edited extras.
 */
package com.dorsavia.android.driver;

import android.view.View;

class ExtrasCancelClickListener implements View.OnClickListener {
    final ExtrasActivity activity;

    ExtrasCancelClickListener(ExtrasActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.officeUpdateNotified = false;
        activity.finish();
    }
}
