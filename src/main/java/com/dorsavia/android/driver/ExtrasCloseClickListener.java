/*
 * Closes the extras screen without touching officeUpdateNotified and without sending any edits.
 */
package com.dorsavia.android.driver;

import android.view.View;

class ExtrasCloseClickListener implements View.OnClickListener {
    final ExtrasActivity activity;

    ExtrasCloseClickListener(ExtrasActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
