/*
 * Reacts to driver login state changes by starting or stopping CoreService. It then asks the
 * location helper to recompute its tracking mode and the pusher client to schedule a check, each
 * only if present.
 */
package com.dorsavia.android.driver.core;

import android.content.Intent;

import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.callbacks.ProfileListener;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.service.CoreService;

class ProfileChangeListener implements ProfileListener {

    final WebnetApplication app;

    ProfileChangeListener(WebnetApplication app) {
        this.app = app;
    }

    @Override
    public void onStateChanged(DriverProfileData profile, int eventType) {
        switch (eventType) {
            case DriverStateManager.LOGGED_IN:
                // A login without a profile stops the service instead, because CoreService
                // receives the profile as its "profile" extra.
                if (profile != null) {
                    Intent intent = new Intent(app.getApplicationContext(), CoreService.class);
                    intent.putExtra("profile", profile);
                    app.startService(intent);
                } else {
                    app.stopService(new Intent(app.getApplicationContext(), CoreService.class));
                }
                break;
            case DriverStateManager.LOGGED_OUT:
                app.stopService(new Intent(app.getApplicationContext(), CoreService.class));
                break;
        }
        // These follow-up steps run for every event type, including ones the switch ignores.
        if (WebnetApplication.locationHelper != null) {
            WebnetApplication.locationHelper.updateTrackingMode();
        }
        if (app.pusherClient != null) {
            app.pusherClient.scheduleCheck();
        }
    }

}
