package com.dorsavia.android.driver;

class MainActivityUpdateRunnable implements Runnable {
    final MainActivity activity;

    MainActivityUpdateRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Lets tracking start be passed wherever a Runnable is accepted.
        activity.startTracking();
    }
}
