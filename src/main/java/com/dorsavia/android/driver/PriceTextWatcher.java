package com.dorsavia.android.driver;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Locale;

/**
 * Marks the price as overridden when the driver types a price. updateFields() writes the booking's
 * own formatted price into the field after this watcher is attached, so that text is not an
 * override.
 */
class PriceTextWatcher implements TextWatcher {
    final TripDetailsDialogActivity activity;

    PriceTextWatcher(TripDetailsDialogActivity activity) {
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
        if (!s.toString().equals(activity.booking.formatPrice(Locale.getDefault()))) {
            activity.priceOverridden = true;
        }
    }
}
