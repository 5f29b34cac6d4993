package com.dorsavia.android.driver.fragment;

import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.database.DbCursor;
import com.dorsavia.android.driver.fragment.base.OfficeListFragment;
import com.dorsavia.android.driver.model.OfficeData;

/**
 * Lists the stored offices the driver asked to join (stage 3, joining).
 */
public class JoiningOfficesFragment extends OfficeListFragment {

    @Override
    protected DbCursor getCursorHelper() {
        return OfficeData.queryOffices(DriverStateManager.getInstance(app).getDriverId(), 3);
    }
}
