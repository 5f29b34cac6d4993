/*
 * Shows the logged-in driver's name and, when one is set, the email address, reading the profile
 * once when the views are created.
 */
package com.dorsavia.android.driver.fragment;

import android.view.View;
import android.widget.TextView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.model.DriverProfileData;

/**
 * Fragment to show driver profile info.
 */
public final class DriverProfileFragment extends BaseFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.driver_profile_fragment;
    }

    TextView mNameTextView, mEmailTextView;
    View mEmailContainerView;

    @Override
    protected void initViews(View view) {

        // Get driver info.
        DriverProfileData driverData = DriverStateManager.getInstance(app).getDriverProfile();

        mNameTextView = (TextView) view.findViewById(R.id.name);
        mNameTextView.setText(driverData.getName());

        mEmailTextView = (TextView) view.findViewById(R.id.email);
        // The whole container is toggled rather than just the text view, so everything inside it
        // is hidden together with the address.
        mEmailContainerView = view.findViewById(R.id.email_container);

        // Only show email address if it is set.
        if(!"".equals(driverData.getEmail())) {
            // Prepare info for display.
            mEmailTextView.setText(driverData.getEmail());
            mEmailContainerView.setVisibility(View.VISIBLE);
        } else {
            // Only an email exactly equal to the empty string reaches this branch; a
            // whitespace-only or null email takes the visible branch.
            mEmailContainerView.setVisibility(View.GONE);
        }
    }
}
