/*
 * On click, clears the main activity's officeDialogShown flag, marking the office dialog as no
 * longer shown.
 */
package com.dorsavia.android.driver;

import android.view.View;

class OfficeUpdatedDismissListener implements View.OnClickListener {
    final MainActivity activity;

    OfficeUpdatedDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.officeDialogShown = false;
    }
}
