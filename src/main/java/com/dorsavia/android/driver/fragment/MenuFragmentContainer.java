/*
 * Hosts the menu screens in one container view: the root menu is shown first, and each show method
 * swaps in a submenu fragment. Every fragment gets this container as its target and replaces the
 * content container under the tag "menu_content_fragment". Animated replacements go on the back
 * stack, so Back returns to the previous menu. The office menu opens as a separate activity
 * instead.
 */
package com.dorsavia.android.driver.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.OfficeMenuActivity;
import com.dorsavia.android.driver.callbacks.MenuFragmentListener;
import com.dorsavia.android.driver.core.BaseFragment;
import com.cylavik.util.ActivityLauncher;

public class MenuFragmentContainer extends BaseFragment implements MenuFragmentListener {

    @Override
    protected int getLayoutResId() {
        return R.layout.menu_fragment_container;
    }

    @Override
    protected void initViews(View root) {
        // The root menu is added without animation and kept off the back stack, so Back never pops
        // to an empty container.
        showFragment(new RootMenuFragment(), false);
    }

    @Override
	public void onResume() {
        super.onResume();
    }

	protected void showFragment(Fragment fragment) {
		showFragment(fragment, true);
	}

	protected void showFragment(Fragment fragment, boolean animate) {
		// Each child gets this fragment as its target, with request code 0.
		fragment.setTargetFragment(this, 0);

		// Uses the activity's fragment manager, so the fragment must be attached when this is
		// called.
		FragmentTransaction ftd = getActivity().getSupportFragmentManager().beginTransaction();
		if (animate) {
			ftd.setCustomAnimations(R.anim.menu_enter,
				R.anim.menu_exit,
				R.anim.menu_pop_enter,
				R.anim.menu_pop_exit);
		}
		ftd.replace(R.id.menu_fragment_content_container, fragment,
				"menu_content_fragment");

		// Only animated transitions can be undone with Back.
		if (animate) {
			ftd.addToBackStack(null);
		}

		ftd.commit();
	}

    @Override
    public void showMessagesMenu() {
		MessagesMenuFragment menu = new MessagesMenuFragment();
		showFragment(menu);
    }

    @Override
    public void showMenuWithContext(String messageContext) {
        ContextMessagesMenuFragment fragment = new ContextMessagesMenuFragment();
		fragment.setTargetFragment(this, 0);
        Bundle arguments = new Bundle();
        // The child reads the message context from the "context" argument.
        arguments.putString("context", messageContext);
        fragment.setArguments(arguments);
		showFragment(fragment);
    }

	@Override
	public void openOfficeMenu() {
		ActivityLauncher.start(this.getActivity(), OfficeMenuActivity.class);
		// Sets the slide-up and fade animation for the activity just started, so it must follow
		// the start call.
		activity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
	}

    @Override
    public void showEventLogMenu() {
        EventLogMenuFragment menu = new EventLogMenuFragment();
		showFragment(menu);
	}

    @Override
    public void showDriverProfileMenu() {
        DriverProfileFragment menu = new DriverProfileFragment();
		showFragment(menu);
    }

    @Override
    public void showDebuggerMenu() {
        DebuggerFragment menu = new DebuggerFragment();
		showFragment(menu);
    }

    @Override
    public void showVehicleListMenu() {
		VehicleListMenuFragment menu = new VehicleListMenuFragment();
		showFragment(menu);
    }

    @Override
    public void showPushLogMenu() {
		PushLogMenuFragment menu = new PushLogMenuFragment();
		showFragment(menu);
    }

    @Override
    public void showAboutMenu() {
		AboutMenuFragment menu = new AboutMenuFragment();
		showFragment(menu);
    }

    @Override
    public void showVehicleMenu(Long pk) {
        VehicleMenuFragment fragment = new VehicleMenuFragment();
		fragment.setTargetFragment(this, 0);
        Bundle arguments = new Bundle();
        // putLong takes a primitive, so a null pk throws NullPointerException when it is unboxed.
        arguments.putLong("vehicle_id", pk);
        fragment.setArguments(arguments);
		showFragment(fragment);
    }
}
