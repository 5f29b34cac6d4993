package com.dorsavia.android.driver.fragment;

import android.view.View;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.callbacks.DriverStatusBarListener;
import com.dorsavia.android.driver.core.BaseFragment;

/**
 * Bar painted in the driver status colour. A tap opens the host's driver status menu; the host
 * must implement callbacks.DriverStatusBarListener.
 */
public class DriverStatusColorBarFragment extends BaseFragment implements View.OnClickListener {

    protected DriverStatusColorListener statusListener = new DriverStatusColorListener(this);

    @Override
    protected int getLayoutResId() {
        return R.layout.driver_status_color_bar_fragment;
    }

    @Override
    protected void initViews(View view) {
        view.findViewById(R.id.driver_status_color_bar_fragment_container).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 1: paint the current status at once.
        DriverStateManager.getInstance(app).addStatusListener(statusListener, 1);
    }

    @Override
    public void onPause() {
        DriverStateManager.getInstance(app).removeStatusListener(statusListener);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        ((DriverStatusBarListener) activity).updateDriverStatusButtons();
    }
}
