/*
 * Builds the left menu's first screen. initViews attaches one click listener to eleven buttons,
 * and onClick either hands the request to the menu container (the target fragment, cast to
 * MenuFragmentListener) or acts at once. The target fragment must be set before any click, and the
 * host activity must implement OfficeMenuListener for the close button to work.
 */
package com.dorsavia.android.driver.fragment;

import android.view.View;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.AccountsActivity;
import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.callbacks.MenuFragmentListener;
import com.dorsavia.android.driver.callbacks.OfficeMenuListener;
import com.dorsavia.android.driver.core.BaseFragment;
import com.cylavik.util.ActivityLauncher;

/**
 * The first screen of the left menu. Entries open the menu screens through the menu container
 * (the target fragment); the rest act directly: offices, booking refresh, logout and closing the
 * menu.
 */
public class RootMenuFragment extends BaseFragment implements View.OnClickListener {

    @Override
    protected int getLayoutResId() {
        return R.layout.root_menu_fragment;
    }

    @Override
    protected void initViews(View view) {
        // Every id listed must exist in root_menu_fragment, because a missing view gives null from
        // findViewById and the setOnClickListener call then throws. A button left off this list
        // gets no click handling.
        for (int id : new int[]{
                R.id.menu_button_one,
                R.id.menu_button_two,
                R.id.menu_button_three,
                R.id.menu_button_four,
                R.id.menu_button_five,
                R.id.menu_button_six,
                R.id.menu_button_seven,
                R.id.menu_button_offices,
                R.id.menu_button_force_refresh,
                R.id.menu_button_logout,
                R.id.menu_button_close
        }) {
            view.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The cast happens before the switch. A target that is not a MenuFragmentListener
        // therefore throws ClassCastException on any button, including refresh, logout and close.
        // A null target passes the cast and fails only in the menu cases.
        MenuFragmentListener menu = (MenuFragmentListener) getTargetFragment();
        switch (v.getId()) {
            case R.id.menu_button_one:
                menu.showMessagesMenu();
                break;
            case R.id.menu_button_two:
                menu.showEventLogMenu();
                break;
            case R.id.menu_button_three:
                menu.showDriverProfileMenu();
                break;
            case R.id.menu_button_four:
                menu.showDebuggerMenu();
                break;
            case R.id.menu_button_five:
                menu.showVehicleListMenu();
                break;
            case R.id.menu_button_six:
                menu.showPushLogMenu();
                break;
            case R.id.menu_button_seven:
                menu.showAboutMenu();
                break;
            case R.id.menu_button_offices:
                menu.openOfficeMenu();
                break;
            case R.id.menu_button_force_refresh:
                // Only asks the booking manager for the deferred bookings. Nothing else on this
                // screen changes here.
                ActiveBookingManager.getInstance(app).downloadDeferredBookings();
                break;
            case R.id.menu_button_logout:
                // The non-silent logout is refused while a booking is active.
                if (DriverStateManager.getInstance(app).logout()) {
                    // After a successful logout the accounts screen is started, and then this
                    // activity is finished, so the accounts screen takes its place.
                    ActivityLauncher.start(activity, AccountsActivity.class);
                    activity.finish();
                } else {
                    showErrorMessage(getString(R.string.generic_error_you_need_to_complete_booking_first));
                }
                break;
            case R.id.menu_button_close:
                ((OfficeMenuListener) activity).showSlidingContent();
                break;
        }
    }
}
