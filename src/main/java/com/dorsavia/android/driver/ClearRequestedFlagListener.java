package com.dorsavia.android.driver;

import android.view.View;

class ClearRequestedFlagListener implements View.OnClickListener {
    final MainActivity activity;

    ClearRequestedFlagListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Allows the office dialog to be shown again after this click.
        activity.officeDialogShown = false;
    }
}
