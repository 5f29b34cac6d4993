/*
 * Fills the about screen's four text views in initViews from the app's name, version name and
 * code, and the support address and registration URL from AppConfig. Each line is built from a
 * format string resource.
 */
package com.dorsavia.android.driver.fragment;

import android.view.View;
import android.widget.TextView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.config.AppConfig;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.core.WebnetApplication;

/**
 * About the app: name, version, support address and driver registration page.
 */
public class AboutMenuFragment extends BaseFragment {

    @Override
    protected int getLayoutResId() {
        // The layout must hold the four view ids that initViews reads; a missing one makes
        // findViewById return null and setText throw.
        return R.layout.menu_about_fragment;
    }

    /**
     * The version name goes in first and the version code second, so menu_about_version_fmt must
     * take its arguments in that order.
     */
    @Override
    protected void initViews(View view) {
        ((TextView) view.findViewById(R.id.about_app_name)).setText(WebnetApplication.getAppName());
        ((TextView) view.findViewById(R.id.about_version)).setText(getString(R.string.menu_about_version_fmt,
                WebnetApplication.getVersionName(), WebnetApplication.getVersionCode()));
        ((TextView) view.findViewById(R.id.about_support)).setText(getString(R.string.menu_about_support_fmt,
                AppConfig.getSupportEmail()));
        ((TextView) view.findViewById(R.id.about_registration)).setText(getString(R.string.menu_about_registration_fmt,
                AppConfig.getRegistrationUrl()));
    }
}
