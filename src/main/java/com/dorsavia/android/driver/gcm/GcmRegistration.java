package com.dorsavia.android.driver.gcm;

import android.content.Context;

import com.cylavik.util.AppUtils;

/**
 * The device's GCM registration: the id is stored in the preferences once registration has
 * succeeded.
 */
public class GcmRegistration {

    /**
     * Preferences file name.
     */
    static final String PREFS_NAME = "gcm_registration";

    /**
     * Key of the registration id preference value.
     */
    static final String KEY_REGISTRATION_ID = "registration_id";

    /**
     * Sender id of the app's GCM project; none is given in the sources.
     */
    static final String SENDER_ID = "0";

    protected final String registrationId;

    protected GcmRegistration(String registrationId) {
        this.registrationId = registrationId;
    }

    /**
     * Returns the stored registration id.
     *
     * @param context context
     * @return the registration id, or null while none is stored
     */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, null);
    }

    /**
     * Returns the registration.
     *
     * @param context context
     * @return the registration, or null while no id is stored
     */
    public static GcmRegistration getInstance(Context context) {
        String id = getRegistrationId(context);
        return id != null ? new GcmRegistration(id) : null;
    }

    /**
     * Starts the registration off the main thread; the id is stored when it arrives.
     *
     * @param context context
     * @return true when a registration was started
     */
    public static boolean startRegistration(Context context) {
        AppUtils.execute(new GcmRegistrationTask(context.getApplicationContext()));
        return true;
    }

    static void storeRegistrationId(Context context, String registrationId) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_REGISTRATION_ID, registrationId).commit();
    }
}
