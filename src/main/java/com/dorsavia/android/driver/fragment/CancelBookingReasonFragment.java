package com.dorsavia.android.driver.fragment;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.fragment.base.CancelReason;
import com.dorsavia.android.driver.fragment.base.CancelReasonFragment;

/**
 * Reasons for cancelling a booking (phase 70). The id of a reason is its index in the array, so
 * ids stay below 1000 (BookingDetailsActivity.onActivityResult).
 */
public class CancelBookingReasonFragment extends CancelReasonFragment {

    @SuppressWarnings("unchecked")
    @Override
    protected void loadReasons() {
        reasons.clear();
        String[] messages = getResources().getStringArray(R.array.booking_cancel_reasons);
        for (int i = 0; i < messages.length; i++) {
            reasons.add(new CancelReason(i, messages[i]));
        }
    }
}
