/*
 * Holds the debugger's row texts keyed by view id and renders them as plain text for copying or
 * mailing. Every value is stored as a String, so get can cast without checking.
 */
package com.dorsavia.android.driver.fragment;

import android.content.res.Resources;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.util.PhaseNames;

import java.util.HashMap;

public class DebugInfoBuilder {

    final DebuggerFragment debuggerFragment;

    protected DebugInfoBuilder(DebuggerFragment fragment) {
        debuggerFragment = fragment;
        values = new HashMap();
    }

    public void put(Integer key, Object value) {
        // Concatenating with an empty string turns any object into text; a null value is stored as
        // the text null, not left out.
        values.put(key, value + "");
    }

    public void put(Integer key, String value) {
        values.put(key, value);
    }

    public String get(Integer key) {
        return (String) values.get(key);
    }

    protected HashMap values;

    @Override
    public String toString() {
        String info = "";
        Resources res = debuggerFragment.getResources();
        // Each -1 entry adds a blank line; any other id is written as its resource entry name, a
        // colon and the value read through the fragment's builder.
        for (int rowId : debuggerFragment.debugRowIds) {
            if (rowId != -1) {
                info += (res.getResourceEntryName(rowId) + ": " + debuggerFragment.debugInfo.get(rowId) + "\n");
            } else {
                info += "\n";
            }

        }
        return info;
    }

    public void updateBookingRows(BookingData activeBooking) {
        put(R.id.active_booking_pk, activeBooking != null ? debuggerFragment.shortenValue(activeBooking.getPk()) : "---");
        put(R.id.active_booking_key, activeBooking != null ? activeBooking.getBookingKey() : "---");
        put(R.id.active_booking_phase, activeBooking != null ? PhaseNames.getName(activeBooking.getPhase()) : "---");
    }
}
