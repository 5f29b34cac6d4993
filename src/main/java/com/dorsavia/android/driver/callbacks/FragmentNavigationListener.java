package com.dorsavia.android.driver.callbacks;

/**
 * Navigation between the account fragments of the accounts screen.
 */
public interface FragmentNavigationListener {

    /**
     * Shows the list of accounts.
     */
    void showAccountList();

    /**
     * Shows the account creation form.
     */
    void showAccountCreation();

    /**
     * Selects a stored profile.
     *
     * @param profileId local id of the profile
     * @param switchToProfile true to sign in with it
     */
    void selectProfile(Long profileId, Boolean switchToProfile);
}
