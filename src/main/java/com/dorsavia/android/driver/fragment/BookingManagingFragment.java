package com.dorsavia.android.driver.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.async.BookingStateListener;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.callbacks.BookingActionListener;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.model.OfficeSettingsData;

/**
 * The booking panel of the main screen. It follows the active booking's phase and shows the
 * matching screen as a child: passenger on board (40/45), payment summary (50/55) or the cab
 * office notice (80/81). When the screen changes the panel is shown; with no screen it is hidden.
 * The host activity must implement BookingActionListener.
 */
public class BookingManagingFragment extends BaseFragment {

    protected BookingStateListener stateListener = new BookingManagingStateListener(this);

    /**
     * Screen in the panel: 0 none, 1 passenger on board, 2 payment summary, 3 cab office notice.
     */
    protected int shownScreen = 0;

    @Override
    protected int getLayoutResId() {
        return R.layout.booking_managing_fragment;
    }

    @Override
    protected void initViews(View view) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // 1: hear the current phase at once.
        ActiveBookingManager.getInstance(app).addActiveBookingListener(stateListener, 1);
    }

    @Override
    public void onPause() {
        ActiveBookingManager.getInstance(app).removeActiveBookingListener(stateListener);
        super.onPause();
    }

    /**
     * Puts the screen for the phase into the panel. A phase of the screen already shown changes
     * nothing; the child follows its own booking updates.
     */
    void showPhase(int phase, BookingData booking) {
        int screen;
        switch (phase) {
            case 40:
            case 45:
                screen = 1;
                break;
            case 50:
            case 55:
                screen = 2;
                break;
            case 80:
            case 81:
                screen = 3;
                break;
            default:
                screen = 0;
                break;
        }
        if (screen == shownScreen) {
            return;
        }
        shownScreen = screen;

        FragmentManager fm = getChildFragmentManager();
        BookingActionListener host = (BookingActionListener) activity;
        if (screen == 0) {
            Fragment current = fm.findFragmentById(R.id.booking_managing_container);
            if (current != null) {
                fm.beginTransaction().remove(current).commit();
            }
            host.hideBookingManaging();
            return;
        }

        Fragment child;
        if (screen == 3) {
            child = CabOfficeCompletedFragment.newInstance(booking);
        } else {
            // A booking whose office is not stored gets no settings; the screens allow for that.
            OfficeData office = OfficeData.findByDriverAndPk(
                    DriverStateManager.getInstance(app).getDriverId(), booking.getOfficePk());
            OfficeSettingsData settings = office != null ? office.getSettings() : null;
            if (screen == 1) {
                child = BookingActiveFragment.newInstance(booking, settings);
            } else {
                child = PaymentSummaryFragment.newInstance(booking, settings);
            }
        }
        fm.beginTransaction().replace(R.id.booking_managing_container, child).commit();
        host.showBookingManaging();
    }
}
