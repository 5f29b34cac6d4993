/*
 * Offers two buttons and passes each tap to the host activity through FragmentNavigationListener.
 * The host then switches to the account list or to the creation form.
 */
package com.dorsavia.android.driver.fragment;

import android.view.View;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.callbacks.FragmentNavigationListener;
import com.dorsavia.android.driver.core.BaseFragment;

/**
 * First accounts screen: choose a stored account or add a new one. The host activity must
 * implement FragmentNavigationListener.
 */
public class AccountsHomeFragment extends BaseFragment implements View.OnClickListener {

    @Override
    protected int getLayoutResId() {
        return R.layout.accounts_home_fragment;
    }

    @Override
    protected void initViews(View view) {
        // Both buttons share this fragment as their click listener, so onClick tells them apart by
        // view id.
        for (int id : new int[]{R.id.button_account_list, R.id.button_account_create}) {
            view.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The cast throws ClassCastException when the host does not implement
        // FragmentNavigationListener.
        FragmentNavigationListener listener = (FragmentNavigationListener) activity;
        // Any other view id falls through and does nothing.
        switch (v.getId()) {
            case R.id.button_account_list:
                listener.showAccountList();
                break;
            case R.id.button_account_create:
                listener.showAccountCreation();
                break;
        }
    }
}
