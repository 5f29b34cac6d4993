/*
 * Lists the stored offices the current driver has joined; the base office list shows the rows of
 * the cursor returned here.
 */
package com.dorsavia.android.driver.fragment;

import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.database.DbCursor;
import com.dorsavia.android.driver.fragment.base.OfficeListFragment;
import com.dorsavia.android.driver.model.OfficeData;

/**
 * Lists the stored offices the driver has joined (stage 2, joined).
 */
public class FleetMembershipFragment extends OfficeListFragment {

    @Override
    protected DbCursor getCursorHelper() {
        // Stage 2 is joined; the invitation list uses stage 4 and the joining list uses stage 3.
        return OfficeData.queryOffices(DriverStateManager.getInstance(app).getDriverId(), 2);
    }
}
