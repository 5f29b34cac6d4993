/*
 * Discard button on the extras screen; like cancel, it clears officeUpdateNotified and closes
 * without saving.
 */
package com.dorsavia.android.driver;

import android.view.View;

class ExtrasDiscardClickListener implements View.OnClickListener {
    final ExtrasActivity activity;

    ExtrasDiscardClickListener(ExtrasActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.officeUpdateNotified = false;
        activity.finish();
    }
}
