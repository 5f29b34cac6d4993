package com.dorsavia.android.driver.fragment;

import android.os.Bundle;

import com.dorsavia.android.driver.fragment.base.CompletedByCabOfficeFragment;
import com.dorsavia.android.driver.model.BookingData;

/**
 * The booking panel's screen for a booking the cab office completed or cancelled (phases 80/81).
 */
public class CabOfficeCompletedFragment extends CompletedByCabOfficeFragment {

    public static CabOfficeCompletedFragment newInstance(BookingData booking) {
        CabOfficeCompletedFragment f = new CabOfficeCompletedFragment();
        Bundle args = new Bundle();
        args.putParcelable("booking", booking);
        f.setArguments(args);
        return f;
    }
}
