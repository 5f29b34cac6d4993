package com.dorsavia.android.driver.core;

/**
 * Session helper of the application; refreshed when a login or logout starts and when a booking
 * goes on its way.
 */
public class SessionHelper {

    final WebnetApplication app;

    SessionHelper(WebnetApplication app) {
        this.app = app;
    }

    /**
     * Refreshes the session. No session state is kept here (the access token lives in the driver
     * profile and the login renews it), so there is nothing to renew.
     */
    public void refresh() {
    }
}
