/*
 * Clears the price field of the trip details dialog and marks the price as overridden by the
 * driver. The field keeps only the booking's currency symbol, padded with spaces, when a symbol is
 * known.
 */
package com.dorsavia.android.driver;

import android.view.View;

import com.cylavik.util.AppUtils;

import java.util.Locale;

class PriceClearClickListener implements View.OnClickListener {
    final TripDetailsDialogActivity activity;

    PriceClearClickListener(TripDetailsDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        String currency = AppUtils.getCurrencySymbol(Locale.getDefault(), activity.booking.getCurrency());
        if (currency != null) {
            activity.priceInput.setText(" " + currency + " ");
        } else {
            activity.priceInput.setText("");
        }
        // Set in both branches, so even an empty field counts as a price the driver entered.
        activity.priceOverridden = true;
    }
}
