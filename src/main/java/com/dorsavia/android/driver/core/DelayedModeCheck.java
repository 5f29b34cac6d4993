package com.dorsavia.android.driver.core;

import com.cylavik.util.Logger;

class DelayedModeCheck implements Runnable {

    final WebnetApplication app;

    /**
     * Runs updateTrackingMode when executed. locationHelper must be non-null by then.
     */
    DelayedModeCheck(WebnetApplication app) {
        this.app = app;
    }

    @Override
    public void run() {
        Logger.logDebug("Delayed tracking mode check");
        WebnetApplication.locationHelper.updateTrackingMode();
    }

}
