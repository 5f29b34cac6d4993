package com.dorsavia.android.driver.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.callbacks.FragmentNavigationListener;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.model.DriverProfileData;

/**
 * Adds an account from its login, refresh token and optional PIN, stores it and signs in with it.
 * An empty PIN is stored as "NONE", which means no PIN is asked.
 */
public class AccountCreationFragment extends BaseFragment implements View.OnClickListener {

    protected EditText loginView;
    protected EditText refreshTokenView;
    protected EditText pinView;

    @Override
    protected int getLayoutResId() {
        return R.layout.account_creation_fragment;
    }

    @Override
    protected void initViews(View view) {
        loginView = (EditText) view.findViewById(R.id.account_login);
        refreshTokenView = (EditText) view.findViewById(R.id.account_refresh_token);
        pinView = (EditText) view.findViewById(R.id.account_pin);
        view.findViewById(R.id.button_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String login = loginView.getText().toString().trim();
        String refreshToken = refreshTokenView.getText().toString().trim();
        String pin = pinView.getText().toString().trim();

        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(refreshToken)) {
            showErrorMessage(getString(R.string.accounts_creation_error_missing_fields));
            return;
        }

        DriverProfileData profile = new DriverProfileData()
                .setLogin(login)
                .setRefreshToken(refreshToken)
                .setPin(TextUtils.isEmpty(pin) ? "NONE" : pin);
        // The insert sets the new local id on the profile.
        profile.saveToDatabase();

        // The PIN was just typed, so it is not asked again.
        ((FragmentNavigationListener) activity).selectProfile(profile.getId(), false);
    }
}
