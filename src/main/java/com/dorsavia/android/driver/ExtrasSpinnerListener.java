/*
 * Feeds the spinner choice into the extras screen. The chosen position indexes officeExtras, and
 * that entry becomes the shown extra; an empty selection shows null.
 */
package com.dorsavia.android.driver;

import android.view.View;
import android.widget.AdapterView;

import com.dorsavia.android.driver.model.ExtraData;

class ExtrasSpinnerListener implements AdapterView.OnItemSelectedListener {
    final ExtrasActivity activity;

    ExtrasSpinnerListener(ExtrasActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The cast relies on officeExtras holding ExtraData in the same order as the spinner's
        // items.
        activity.showSelectedExtra((ExtraData) activity.officeExtras.get(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        activity.showSelectedExtra(null);
    }
}
