/*
 * Reports a received push message to the driver API on a background thread, then releases the
 * application's wake lock on the main thread. The caller is expected to hold the wake lock before
 * calling execute; onPreExecute only logs an error if it is not held.
 */
package com.dorsavia.android.driver.core;

import android.os.AsyncTask;

import com.dorsavia.android.driver.domain.DriverApi;
import com.cylavik.util.Logger;

public class PushCountTask extends AsyncTask<String, Void, Integer> {

    final WebnetApplication app;

    protected PushCountTask(WebnetApplication app) {
        this.app = app;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // params must hold channel, type, refId and driverPk in that order. Fewer values throw
        // inside the try and are only logged.
        return countPush(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        onResult(result);
    }

    @Override
    protected void onPreExecute() {
        if ((app.wakeLock == null) || !app.wakeLock.isHeld()) {
            Logger.logError("WakeLock not acquired!");
        }
    }

    protected Integer countPush(String... params) {
        try {
            final String channel = params[0];
            final String type = params[1];
            final String refId = params[2];
            final String driverPk = params[3];
            // The driver token is read from the application when the background work runs, not
            // when the task is created.
            DriverApi.getInstance(WebnetApplication.getApp()).countPushMessage(app.getDriverToken(), channel, type, refId, driverPk);
        } catch (Exception e) {
            Logger.logError("count push message api request processing failed, e = " + e.getMessage());
        }
        // The result is always 0. onResult ignores it and releases the wake lock whether or not
        // the API call succeeded.
        return 0;
    }

    protected void onResult(Integer result) {
        app.releaseWakeLock();
    }

};
