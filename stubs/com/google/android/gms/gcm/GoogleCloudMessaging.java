// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services GCM, not served):
// register() hands back a registration id it makes once and keeps for the process; no message is
// ever delivered through it.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private String registrationId;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        if (registrationId == null) {
            registrationId = "gcm-" + UUID.randomUUID().toString();
        }
        return registrationId;
    }
}
