/*
 * Opens OfficeDetailsActivity for a tapped row of an OfficeListFragment. The row id is looked up
 * as an office together with the current driver's id from DriverStateManager; a found OfficeData
 * goes into the Intent under "office", and a missing one is only logged.
 */
package com.dorsavia.android.driver.fragment.base;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.OfficeDetailsActivity;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.model.OfficeData;
import com.cylavik.util.ActivityLauncher;
import com.cylavik.util.Logger;

class OfficeItemClickListener implements AdapterView.OnItemClickListener {

    final OfficeListFragment owner;

    OfficeItemClickListener(OfficeListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        OfficeData office;
        office = OfficeData.findByIds(DriverStateManager.getInstance(owner.app).getDriverId(), id);
        if (office!=null)
        {
            Intent intent = new Intent();
            // The details screen receives the whole office object rather than an id it would have
            // to look up again.
            intent.putExtra("office", office); // so we can look up the data

            ActivityLauncher.startWithIntent(owner.activity, OfficeDetailsActivity.class, intent);
            owner.activity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
        } else
        {
            Logger.logError("can't find office data!");
        }
    }
}
