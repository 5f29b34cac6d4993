/*
 * When run, calls the main activity's startTracking, letting that call be posted or delayed as a
 * Runnable.
 */
package com.dorsavia.android.driver;

class ResetTrackingRunnable implements Runnable {
    final MainActivity activity;

    ResetTrackingRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.startTracking();
    }
}
