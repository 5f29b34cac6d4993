package com.dorsavia.android.driver.fragment;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.fragment.base.CancelReason;
import com.dorsavia.android.driver.fragment.base.CancelReasonFragment;

/**
 * Reasons for giving a booking back (phase 75). The id of a reason is 1000 plus its index in the
 * array; BookingDetailsActivity.onActivityResult takes ids from 1000 up as deallocation and sends
 * the index.
 */
public class DeallocateBookingReasonFragment extends CancelReasonFragment {

    @SuppressWarnings("unchecked")
    @Override
    protected void loadReasons() {
        reasons.clear();
        String[] messages = getResources().getStringArray(R.array.booking_deallocate_reasons);
        for (int i = 0; i < messages.length; i++) {
            reasons.add(new CancelReason(1000 + i, messages[i]));
        }
    }
}
