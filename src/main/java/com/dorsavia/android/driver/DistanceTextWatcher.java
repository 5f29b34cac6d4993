package com.dorsavia.android.driver;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Any edit of the distance field marks the distance as overridden and not yet confirmed, so
 * confirm sends it first (TripDetailsDistanceConfirmListener).
 */
class DistanceTextWatcher implements TextWatcher {
    final TripDetailsDialogActivity activity;

    DistanceTextWatcher(TripDetailsDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.distanceOverridden = true;
        activity.distanceModNotConfirmed = true;
    }
}
