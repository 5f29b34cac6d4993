package com.dorsavia.android.driver.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorsavia.android.driver.core.WebnetApplication;

/**
 * Receives GCM messages (com.google.android.c2dm.intent.RECEIVE) and hands them to the
 * application.
 */
public class GcmMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WebnetApplication.getInstance().handleGcmMessage(intent);
    }
}
