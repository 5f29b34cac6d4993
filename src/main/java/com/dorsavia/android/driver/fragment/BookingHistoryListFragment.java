/*
 * Lists the driver's finished bookings by querying the booking store for every code in the
 * completed and cancelled sets. Those sets are joined into one static array when the class loads.
 * The base list fragment turns the returned cursor into rows and falls back to the history empty
 * text.
 */
package com.dorsavia.android.driver.fragment;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.database.DbCursor;
import com.dorsavia.android.driver.fragment.base.BookingListFragment;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.provider.StatusCodeSets;

/**
 * Finished bookings: the completed phases and the cancelled phases.
 */
public class BookingHistoryListFragment extends BookingListFragment {

    /**
     * The array is sized to hold both sets back to back; for example, 3 completed and 2 cancelled
     * codes give 5 slots.
     */
    protected static final int[] PHASES = new int[StatusCodeSets.completedCodes.length + StatusCodeSets.cancelledCodes.length];

    static {
        System.arraycopy(StatusCodeSets.completedCodes, 0, PHASES, 0, StatusCodeSets.completedCodes.length);
        // Cancelled codes start at offset completedCodes.length, right after the last completed
        // code, so neither set overwrites the other.
        System.arraycopy(StatusCodeSets.cancelledCodes, 0, PHASES, StatusCodeSets.completedCodes.length, StatusCodeSets.cancelledCodes.length);
    }

    @Override
    protected DbCursor getCursorHelper() {
        // The cursor is rebuilt on each call with the driver id current at that moment.
        return BookingData.queryBookingCursor(DriverStateManager.getInstance(app).getDriverId(), PHASES, null);
    }

    @Override
    protected int getEmptyTextId() {
        return R.string.booking_list_history_empty;
    }
}
