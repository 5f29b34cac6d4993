/*
 * Runs GCM registration off the main thread with GcmRegistration's sender id. It stores the
 * returned id through GcmRegistration and logs whether registration worked.
 */
package com.dorsavia.android.driver.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cylavik.util.Logger;

/**
 * Registers the device with GCM and stores the id it gets.
 */
class GcmRegistrationTask extends AsyncTask<Void, Void, String> {

    final Context context;

    GcmRegistrationTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        String registrationId = null;
        try {
            registrationId = GoogleCloudMessaging.getInstance(context).register(GcmRegistration.SENDER_ID);
            // Reached only when register returns without throwing. On any exception nothing is
            // stored, the error is logged and the task's result is null.
            GcmRegistration.storeRegistrationId(context, registrationId);
            Logger.logInfo("GCM registration id received");
        } catch (Exception e) {
            Logger.logError("GCM registration failed, e = " + e.getMessage());
        }
        return registrationId;
    }
}
