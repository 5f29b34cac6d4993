package com.dorsavia.android.driver.fragment;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;

/**
 * The booking lists of the right menu (phones) or the fixed pane (tablets): current bookings
 * above, finished ones below. The lists are child fragments; after a re-creation the restored
 * children are kept.
 */
public class BookingListContainerFragment extends BaseFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.booking_list_container_fragment;
    }

    @Override
    protected void initViews(View view) {
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentById(R.id.booking_list_current_container) == null) {
            fm.beginTransaction()
                    .replace(R.id.booking_list_current_container, new CurrentBookingListFragment())
                    .replace(R.id.booking_list_history_container, new BookingHistoryListFragment())
                    .commit();
        }
    }
}
