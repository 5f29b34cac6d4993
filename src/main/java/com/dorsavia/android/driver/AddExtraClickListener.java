/*
 * Handles the add button on the extras screen by checking the selected extra against the list
 * limits, reading its value and putting it at the top of the list. The selected extra comes from
 * the spinner through activity.selectedExtra. Its value is the extra's own value, or for editable
 * extras the text in valueEdit parsed with the default locale. A successful add sets
 * extrasChanged, which SaveExtrasClickListener reads to decide whether an update is sent.
 */
package com.dorsavia.android.driver;

import android.view.View;

import com.ridehail.driver.R;
import com.cylavik.util.Logger;
import com.cylavik.util.AppUtils;
import com.cylavik.util.Toasts;

import java.util.Locale;

class AddExtraClickListener implements View.OnClickListener {
    final ExtrasActivity activity;

    AddExtraClickListener(ExtrasActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Nothing happens until an extra is selected and the list and its adapter exist.
        if (activity.selectedExtra == null || activity.extras == null || activity.extrasListAdapter == null) {
            Logger.logDebug("cannot add extra");
            return;
        }
        Logger.logDebug("trying to add extra '" + activity.selectedExtra.getName() + "' with a value: " + activity.selectedExtra.getValue());
        // we must check if this extra can be added (limits to be consumed / matched properly)
        boolean limitReached = activity.extras.size() >= 25;
        // An extra that does not allow multiples may appear once, counted by name.
        boolean multipleNotAllowed = !activity.selectedExtra.isMultipleAllowed() && activity.countExtrasNamed(activity.selectedExtra.getName()) != 0;
        // The limit is 25 entries: with 25 already listed, limitReached is true and only that
        // error is shown, even if the multiple check also fails.
        if (limitReached || multipleNotAllowed) {
            if (limitReached) {
                Toasts.showErrorText(String.format(activity.getString(R.string.extras_max_allowed_amount_reached_fmt), 25));
            } else if (multipleNotAllowed) {
                Toasts.showError(R.string.extras_multiple_not_allowed);
            }
        } else {
            // see if we can get new value from the control
            boolean success = true;
            // Non-editable extras keep their preset value; a null preset is rejected below as
            // invalid.
            Double written = activity.selectedExtra.getValue();
            if (activity.selectedExtra.isValueEditable()) {
                // parseNumber returns null for text it cannot read, and the check below rejects
                // it; a negative number is rejected here, while 0 is accepted.
                written = AppUtils.parseNumber(Locale.getDefault(), activity.valueEdit.getText().toString());
                if (written != null) {
                    if (written < 0) {
                        success = false;
                        Toasts.showError(R.string.extras_negative_value_not_allowed);
                    }
                }
            }
            if (written == null) {
                success = false;
                Toasts.showError(R.string.extras_invalid_value);
            }

            // perform finally the action
            if (success) {
                activity.selectedExtra.setValue(written); // set new value
                // Checked before the insert, so adding the first extra swaps the empty placeholder
                // for the list view.
                if (activity.extras.size() == 0) {
                    activity.setViewVisible(R.id.extrasListEmpty, false);
                    activity.setViewVisible(R.id.extrasListView, true);
                }
                // The entry goes in at position 0, so the newest extra is shown first;
                // selectedExtra.copy() is inserted rather than the selected object itself.
                activity.extrasListAdapter.insert(activity.selectedExtra.copy(), 0);
                activity.extrasChanged = true;
                activity.extrasListAdapter.notifyDataSetChanged();
                Logger.logDebug("extra '" + activity.selectedExtra.getName() + "' added with value " + activity.selectedExtra.getValue() + ".");
            }
        }
    }
}
