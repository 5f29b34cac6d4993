/*
 * Lists the bookings the driver still has to drive. The query covers phase 15 plus every active
 * code, held in a static array that is built once when the class loads.
 */
package com.dorsavia.android.driver.fragment;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.database.DbCursor;
import com.dorsavia.android.driver.fragment.base.BookingListFragment;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.provider.StatusCodeSets;

/**
 * Bookings still to be driven: phase 15 and the active phases.
 */
public class CurrentBookingListFragment extends BookingListFragment {

    /**
     * The array has one slot more than the active set; index 0 is kept for phase 15.
     */
    protected static final int[] PHASES = new int[StatusCodeSets.activeCodes.length + 1];

    static {
        PHASES[0] = 15;
        // The active codes fill index 1 onward, after phase 15.
        System.arraycopy(StatusCodeSets.activeCodes, 0, PHASES, 1, StatusCodeSets.activeCodes.length);
    }

    @Override
    protected DbCursor getCursorHelper() {
        return BookingData.queryBookingCursor(DriverStateManager.getInstance(app).getDriverId(), PHASES, null);
    }

    @Override
    protected int getEmptyTextId() {
        return R.string.booking_list_current_empty;
    }
}
