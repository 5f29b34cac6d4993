/*
 * Abstract screen for a booking the cab office completed, taking the booking from its "booking"
 * argument. It shows the office name with a blinking marker, and its OK button asks
 * ActiveBookingManager for phase 81 on that booking and then tells the host, as a
 * BookingActionListener, that the action is done.
 */
package com.dorsavia.android.driver.fragment.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.callbacks.BookingActionListener;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.BookingData;

public abstract class CompletedByCabOfficeFragment extends BaseFragment implements View.OnClickListener {

    protected BookingData booking;
    protected BookingActionListener listener;

    @Override
    protected int getLayoutResId() {
        return R.layout.booking_active_completed_by_cab_office_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The booking must arrive as a Parcelable under "booking"; getArguments must not be null,
        // and initViews reads the office name from it.
        booking = getArguments().getParcelable("booking");
    }

    @Override
    protected void initViews(View rootView) {
        int[] clickViews = new int[]{
                R.id.button_ok
        };

        for (int viewId : clickViews) {
            rootView.findViewById(viewId).setOnClickListener(this);
        }

        ((TextView)rootView.findViewById(R.id.cab_office_name)).setText(booking.getOfficeName());

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.blink);
        rootView.findViewById(R.id.cancelled_by_cab_office_marker).startAnimation(animation);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement BookingActionListener, or this cast throws
        // ClassCastException.
        this.listener = (BookingActionListener) activity;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_ok:
                ActiveBookingManager bookingManager = ActiveBookingManager.getInstance(WebnetApplication.currentInstance());
                // onActionComplete is called right after this request returns.
                bookingManager.requestPhaseChange(booking, 81, null);
                listener.onActionComplete();
                break;
        }
    }
}
