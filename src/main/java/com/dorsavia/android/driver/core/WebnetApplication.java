/*
 * Starts and wires the driver app's long-lived singletons when the process starts, and keeps
 * static caches that other code reads through static getters: package info, sound ids,
 * connectivity, the Play Services flag and the location helper. loginDriver runs the sign-in steps
 * one after another, keeps the first failing response, and undoes device registration and login if
 * the whole sequence fails. Push messages from the "pusher" and "gcm" channels are stored, posted
 * to the main-thread handler, checked against PushGuardStore and dispatched by type, with
 * acknowledgements sent through NetworkService. A hand-counted wake lock is taken when a push
 * arrives, and the static getters return null until onCreate has run.
 */
package com.dorsavia.android.driver.core;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.androidquery.service.MarketService;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ridehail.driver.R;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.dorsavia.android.driver.LockActivity;
import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.async.ApiStatistics;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.async.MessageDispatcher;
import com.dorsavia.android.driver.async.OfficeManager;
import com.dorsavia.android.driver.async.PingHandler;
import com.dorsavia.android.driver.async.PushMessageDispatcher;
import com.dorsavia.android.driver.callbacks.ProfileListener;
import com.dorsavia.android.driver.database.OfficeStore;
import com.dorsavia.android.driver.database.PushGuardStore;
import com.dorsavia.android.driver.domain.ApiHosts;
import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.domain.DriverApi;
import com.dorsavia.android.driver.gcm.GcmRegistration;
import com.dorsavia.android.driver.helper.LocationTrackingFusedHelper;
import com.dorsavia.android.driver.helper.PusherClient;
import com.dorsavia.android.driver.model.BookingCancelRequestData;
import com.dorsavia.android.driver.model.BookingCompleteRequestData;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.model.EventData;
import com.dorsavia.android.driver.model.MessageData;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.model.OfficeStageRequestData;
import com.dorsavia.android.driver.model.PingData;
import com.dorsavia.android.driver.model.PushMessageData;
import com.dorsavia.android.driver.model.VehicleData;
import com.dorsavia.android.driver.service.NetworkService;
import com.cylavik.util.ActivityLauncher;
import com.cylavik.util.JsonUtils;
import com.cylavik.util.Logger;
import com.cylavik.util.AppUtils;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WebnetApplication extends Application {

    /**
     * Created while the application object is being built, so it is bound to the main thread's
     * Looper; push tasks and the delayed mode checks are posted here and run on that thread.
     */
    protected final Handler handler = new Handler();
    /**
     * Set in onCreate and null before it; getInstance and all its alias getters return this field.
     */
    protected static WebnetApplication instance;
    /**
     * DriverStateManager singleton that supplies login state, driver id and profile to the
     * sign-in, logout and push code.
     */
    protected DriverStateManager loginStore;
    /** Listener for driver profile updates. */
    protected ProfileListener stateListener = new ProfileChangeListener(this);
    protected ActiveBookingManager syncManager;
    /**
     * Push statistics sink; handlePushMessage records channel, type and payload length for each
     * push it handles.
     */
    protected ApiStatistics pushLogger;
    protected PushMessageDispatcher pushMessageDispatcher;
    protected OfficeManager officeManager;
    protected SharedPreferences prefs;
    protected static LocationTrackingFusedHelper locationHelper;
    /**
     * Changed only by incrementActiveCount and decrementActiveCount, which apply no bounds.
     */
    protected Integer activeCount = 0;
    /**
     * Gate for launchLockActivity: while true, further launch requests are refused until
     * clearActivityLaunching resets it.
     */
    protected AtomicBoolean activityLaunching = new AtomicBoolean(false);

    // for GCM availability...
    protected static boolean playServicesAvailable = false;

    // static caches...
    protected static String appName = null;
    /**
     * Filled by loadPackageInfo; stays null if that call fails.
     */
    protected static String versionName = null;
    protected static Integer versionCode = null;
    protected static PackageInfo packageInfo = null;

    // Sound pool-related stuff
    protected static SoundPool soundPool;
    /**
     * Maps sound type keys (0, 1 and 10, set in initSounds) to SoundPool sample ids; raw types, so
     * values are cast back to Integer on read.
     */
    protected static HashMap soundIds = new HashMap();

    // Current connectivity status
    protected static Boolean connected = true;
    protected static NetworkInfo networkInfo;

    protected static JSONObject jsonState = new JSONObject();

    protected IntentFilter connectivityFilter =
        new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
    /**
     * Registered with connectivityFilter in registerConnectivity during onCreate.
     */
    protected BroadcastReceiver connectivityReceiver = new NetworkStateReceiver(this);

    protected static SessionHelper sessionHelper;
    /**
     * Returned by LeakCanary.install in onCreate and exposed through getRefWatcher.
     */
    private RefWatcher refWatcher;
    PusherClient pusherClient;

    /**
     * Order matters here: instance is assigned before loadPackageInfo and checkGooglePlayServices,
     * because both call getInstance(). The Play Services check runs before the login restore block
     * that reads its flag.
     */
    @Override
    public void onCreate() {
        // workaround for android bug #20915
        try {
            // Forcing the class to load here runs its static initialisation on the thread calling
            // onCreate, before any other code can touch it; a failure is only logged.
            Class.forName("android.os.AsyncTask");
        } catch (Exception e) {
            Logger.logError("Workaround for android bug #20915 didn't work");
        }
        super.onCreate();
        Logger.logInfo("App started");

        // Must precede every helper below that calls getInstance() or reads instance, such as
        // loadPackageInfo and registerConnectivity.
        instance = this;

        refWatcher = LeakCanary.install(this);

        loadPackageInfo();

        try {
            String packageName = this.getPackageName();
            if (packageName != null && packageName.contains(".staging")) {
            }
            Logger.logDebug("Fabric/Crashlytics disabled == " + false);
            // Reporting is switched on by building the core with disabled(false); if anything in
            // this block throws, the error is logged and startup goes on without crash reporting.
            Crashlytics crashlytics = new Crashlytics.Builder()
                    .core(new CrashlyticsCore.Builder().disabled(false).build())
                    .build();
            Fabric.with(new Fabric.Builder(this)
                    .debuggable(false)
                    .kits(crashlytics)
                    .build());

            // Must follow Fabric.with, because Answers is a kit initialised by that call.
            Answers.getInstance().logCustom(new CustomEvent("app started"));
        } catch (Exception e) {
            Logger.logError("Initializing Crashlytics failed, e = " + e.getMessage());
        }

        try {
            // Turns off HTTP connection reuse for HttpURLConnection across the whole process; a
            // failure here is only logged.
            System.setProperty("http.keepAlive", "false");
        } catch (Exception e) {
            Logger.logError("applying http keepalive patch failed");
        }

        // Default shared preferences; checkAppVersion keeps its last-check timestamp here.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        loginStore = DriverStateManager.getInstance(this);

        syncManager = ActiveBookingManager.getInstance(this);

        sessionHelper = new SessionHelper(this);
        pushLogger = ApiStatistics.getInstance(this);

        pushMessageDispatcher = PushMessageDispatcher.getInstance(this);
        pusherClient = PusherClient.getInstance(this);

        officeManager = OfficeManager.getInstance(this);

        // Sets playServicesAvailable, which isPlayServicesReady reads in the restore block below.
        checkGooglePlayServices();
        registerConnectivity();
        initSounds();

        // Attached before refreshState is called below, so a state change reported by that call
        // can reach this listener.
        loginStore.addStateListener(stateListener, 1);
        // initialize services after creation
        if (isPlayServicesReady() && loginStore.isLoggedIn()) {
            syncManager.restoreActiveBooking(loginStore.getDriverProfile());
            pusherClient.scheduleCheck();
            loginStore.refreshState();
        }

        // May return null; the branch below then skips all listener wiring and the delayed checks,
        // and getLocationHelper returns null.
        WebnetApplication.locationHelper = LocationTrackingFusedHelper.getInstance(this,
                ActiveBookingManager.getInstance(this), loginStore);

        if (WebnetApplication.locationHelper == null) {
            Logger.logError("Wasn't able to get LocationTrackingHelper-instance");
        } else {
            loginStore.addStatusListener(WebnetApplication.locationHelper);
            syncManager.addActiveBookingListener(WebnetApplication.locationHelper, 1);
            // The same Runnable instance is posted three times, so it runs 5, 20 and 60 seconds
            // after startup; the delays are in milliseconds.
            DelayedModeCheck delayedCheck = new DelayedModeCheck(this);
            handler.postDelayed(delayedCheck, 5000);
            handler.postDelayed(delayedCheck, 20000);
            handler.postDelayed(delayedCheck, 60000);
        }
    }

    /**
     * Instance-level wrapper around the static Play Services flag.
     */
    protected boolean isPlayServicesReady() {
        return WebnetApplication.isPlayServicesAvailable();
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static WebnetApplication getInstance() {
        return WebnetApplication.instance;
    }

    // Other names callers use for getInstance().

    public static WebnetApplication getContext() {
        return getInstance();
    }

    public static WebnetApplication getApp() {
        return getInstance();
    }

    public static WebnetApplication getApplication() {
        return getInstance();
    }

    public static WebnetApplication getAppContext() {
        return getInstance();
    }

    public static WebnetApplication getAppInstance() {
        return getInstance();
    }

    public static WebnetApplication requireInstance() {
        return getInstance();
    }

    public static WebnetApplication getCurrent() {
        return getInstance();
    }

    public static WebnetApplication currentInstance() {
        return getInstance();
    }

    /**
     * Null before onCreate, or when the helper could not be obtained there.
     */
    public static LocationTrackingFusedHelper getLocationHelper() {
        return locationHelper;
    }

    /**
     * Any exception gives false, including the NullPointerException raised when it is called
     * before onCreate sets the instance.
     */
    public static boolean isTablet() {
        boolean result = false;
        try {
            result = getInstance().getResources().getBoolean(R.bool.sys_is_tablet);
        } catch (Exception ignored) {
            // ignored
        }
        return result;
    }

    /**
     * Any result other than SUCCESS marks Play Services unavailable. If the check throws, the flag
     * keeps its earlier value, which is false at process start.
     */
    protected void checkGooglePlayServices() {
        try {
            switch (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getInstance())) {
            case ConnectionResult.SUCCESS:
                playServicesAvailable = true;
                break;
            default:
                playServicesAvailable = false;
                break;
            }
        } catch (Exception e) {
            Logger.logError("Checking google play services availability failed.");
        }
    }

    public static boolean isPlayServicesAvailable() {
        return playServicesAvailable;
    }

    //
    // application version info routines...
    //

    protected void loadPackageInfo() {
        // A failure anywhere leaves the remaining caches null; getVersionName then falls back to
        // "N/A". A versionName of "3.2" is cached as "v3.2".
        try {
            WebnetApplication.packageInfo = getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0);

            if ("api.backend.example".equals(ApiHosts.getDefaultApiHost())
                    || !"stage".equals(ApiHosts.getDefaultApiHost())) {
            }
            WebnetApplication.versionName = "v" + packageInfo.versionName;
            WebnetApplication.versionCode = packageInfo.versionCode;
            WebnetApplication.appName = getString(R.string.app_name);
        } catch (Exception e) {
            Logger.logError("Failed to get packageInfo");
        }
    }

    public static PackageInfo getPackageInfo() {
        return WebnetApplication.packageInfo;
    }

    public static String getVersionName() {
        // Example: if loadPackageInfo failed, this returns "N/A" instead of null.
        return WebnetApplication.versionName == null ? "N/A" : WebnetApplication.versionName;
    }

    public static Integer getVersionCode() {
        // Null if loadPackageInfo failed.
        return WebnetApplication.versionCode;
    }

    public static String getAppName() {
        return WebnetApplication.appName;
    }

    // ======================================================
    // Driver registration-related code
    // ======================================================

    /**
     * Signs the driver in and downloads profile, settings, vehicles and
     * joined offices. Stops at the first failing step.
     */
    public ApiResult loginDriver(DriverProfileData driverData) {
        // A null result means no step has failed yet. Each step runs only while it is still null,
        // and the first failing response is kept, so later steps are skipped and that response is
        // returned.
        ApiResult result = null;
        // These two flags record server-side side effects that must be undone if a later step
        // fails.
        boolean loggedIn = false;
        boolean registered = false;

        Logger.logDebug("Logging driver to the server...");

        // The state check only logs; login continues in any state.
        if (loginStore.getState() != DriverStateManager.LOGGING_IN) {
            Logger.logError("Ignoring invalid login-state, state = "
                    + loginStore.getState());
        }

        // Fails before any network call, with status -2 and a localised message.
        if (GcmRegistration.getInstance(getInstance()) == null) {
            Logger.logError("At this point GCM ID have to be set! Exiting.");
            result = new ApiResult(-2);
            result.setMessage(getInstance().getString(R.string.system_gcm_registration_failed));
            return result;
        }

        DriverApi api = DriverApi.getInstance(getInstance());

        try {
            // The new access token is saved to the profile and the database first, because every
            // later call reads driverData.getAccessToken().
            ApiResult response = api.refreshSession(driverData);
            if (response.isSuccess()) {
                JSONObject json = response.getJson();
                driverData.setAccessToken(json.getString("access_token"));
                driverData.updateInDatabase();
            } else {
                result = response;
            }

            if (result == null) {
                response = api.getDriverProfile(driverData.getAccessToken());
                if (response.getStatus() == 1) {
                    // replacing driver data with new
                    JSONObject json = response.getJson();
                    driverData.copyFrom(new DriverProfileData(json.getJSONObject("driver")));
                    // An account is created from its login and refresh token; its server pk (the
                    // push channel, the pk pushes are checked against) comes from here.
                    driverData.setPk(json.getJSONObject("driver").getString("pk"));
                    driverData.updateInDatabase();
                } else {
                    result = response;
                }
            }

            if (result == null) {
                // Missing tracking values fall back to a frequency of 10 and an idle frequency of
                // 0. For example, a tracking object with only "engine" and "measure" stores
                // frequency 10 and interval 0.
                response = api.getDriverSettings(driverData.getAccessToken());
                if (response.getStatus() == 1) {
                    JSONObject json = response.getJson();
                    JSONObject tracking = JsonUtils.getJsonObject(json, "tracking");
                    driverData.setTrackingProviderName(JsonUtils.getString(tracking, "engine"));
                    driverData.setDistanceUnitName(JsonUtils.getString(tracking, "measure"));
                    driverData.setTrackingFrequency(JsonUtils.getInt(tracking, "frequency", 10));
                    driverData.setTrackingInterval(JsonUtils.getInt(tracking, "frequency_idle", 0));
                    driverData.updateInDatabase();
                } else {
                    result = response;
                }
            }

            // Sits outside the result checks, so the driver's stored push messages are deleted
            // whether or not an earlier step failed.
            PushMessageData.deleteByUser(driverData.getId());

            if (result == null) {
                response = api.getVehicle(driverData.getAccessToken());
                if (response.getStatus() != 1) {
                    result = response;
                } else {
                    // Existing vehicles of this driver are deleted before the server list is
                    // inserted, so the local list is replaced, not merged.
                    VehicleData.deleteDriverVehicles(driverData.getId());
                    JSONObject json = response.getJson();
                    JSONArray vehicles = JsonUtils.getJsonArray(json, "vehicles");
                    for (int i = 0; i < vehicles.length(); i++) {
                        VehicleData vehicleData = new VehicleData(vehicles.getJSONObject(i));
                        vehicleData.setLocalDriverId(driverData.getId());
                        vehicleData.insert();
                    }
                }
            }

            if (result == null) {
                response = api.getJoinedOffices(driverData.getAccessToken());
                if (response.getStatus() != 1) {
                    result = response;
                } else {
                    int[] joinedState = {2};
                    // The deletion by stage and the office saves run under the OfficeStore monitor, so
                    // other code locking the same store cannot interleave with them.
                    synchronized (OfficeStore.getInstance(getInstance())) {
                        // Offices stored with stage 2 are removed before the server list is saved,
                        // so the local set is replaced by the response.
                        OfficeData.deleteByStages(driverData.getId(), joinedState);

                        JSONArray jsonOffices = JsonUtils
                            .getJsonArrayOrDefault(response.getJson(), "offices", null);
                        // With no "offices" array, the deletion above has already run, so the
                        // driver ends up with no such offices, and the step still counts as a
                        // success.
                        if (jsonOffices == null) {
                            Logger.logError("didn't received any offices with stage 'joined'");
                        } else {
                            Logger.logDebug("received " + jsonOffices.length()
                                    + " offices with stage 'joined'");
                            for (int i = 0; i < jsonOffices.length(); i++) {
                                JSONObject jsonOffice = jsonOffices.getJSONObject(i);
                                Logger.logDebug("office #" + i + ":\n" + jsonOffice.toString());
                                OfficeData office = new OfficeData(jsonOffice);
                                office.setDriverLocalId(driverData.getId());
                                Logger.logDebug("office stored at idx " + office.save());
                            }
                        }
                    }  // end of synchronized block
                }
            }

            if (result == null) {
                // Only status 1 counts as registered and clears result; any other response becomes
                // the returned failure.
                result = api.registerDevice(driverData.getAccessToken());
                registered = result.getStatus() == 1;
                if (registered) {
                    result = null;
                }
            }

            if (result == null) {
                // Unlike the device step, any response that is not a failure counts as logged in
                // here.
                result = api.login(driverData.getAccessToken());
                loggedIn = result.isFailure() ? false : true;
                if (loggedIn) {
                    result = null;
                }
            }

            // restore active booking if any
            if (result == null) {
                // ask server for fresh booking
                syncManager.applyBookingFilter(driverData, null);
                // A response that is not a failure clears result; a failing one is returned as the
                // login result.
                result = syncManager.downloadBookings(
                        driverData.getAccessToken(), driverData, "active", false);
                if (!result.isFailure()) {
                    result = null;
                }
            }
        } catch (Exception e) {
            // Any exception in the steps above, such as a missing JSON key, ends the sequence with
            // status -1 and the exception text as its message.
            result = new ApiResult(-1);
            result.setMessage(e.toString());
        }

        if (result == null) {
            // Reached only when every step cleared result, so the caller sees status 1.
            result = new ApiResult(1);
        }

        // undo the partial sign-in on failure
        if (result.getStatus() != 1) {
            // Only the steps that actually succeeded are reversed; requestCheck runs on every
            // failure.
            if (loggedIn) {
                api.logout(driverData.getAccessToken());
            }

            if (registered) {
                api.unregisterDevice(driverData.getAccessToken());
            }

            pusherClient.requestCheck();
        }

        return result;

    }

    public void logoutDriver(DriverProfileData driverData) {
        // The state check only logs. In the try block, an exception stops the remaining steps: if
        // unregisterDevice throws, the active booking is not cleared and no sign-out event is
        // saved.
        if (loginStore.getState() != DriverStateManager.LOGGING_OUT) {
            Logger.logError("Ignoring invalid login-state, state = "
                    + loginStore.getState());
        }

        try {
            DriverApi api = DriverApi.getInstance(getInstance());
            api.unregisterDevice(driverData.getAccessToken());
            pusherClient.requestCheck();
            syncManager.clearActiveBooking();
            EventData.createAndSaveFromResource(R.string.event_log_sign_out);
            locationHelper.updateTrackingMode();
        } catch (Exception e) {
            Logger.logError("Logout procedure failed, e=" + e.getMessage());
        }
    }

    public String getDriverToken() {
        // Null when there is no stored profile.
        DriverProfileData profile = loginStore.getDriverProfile();
        return profile != null ? profile.getAccessToken() : null;
    }

    // ======================================================
    // UI-related counters and lock-flags
    // ======================================================

    public void incrementActiveCount() {
        activeCount++;
    }

    public void decrementActiveCount() {
        activeCount--;
    }

    public boolean isActivityLaunching() {
        return activityLaunching.get();
    }

    public boolean launchLockActivity(BaseActivity launchingActivity) {
        // compareAndSet lets only one caller through while the flag is false; the others get false
        // until clearActivityLaunching is called.
        if (activityLaunching.compareAndSet(false, true)) {
            ActivityLauncher.start(launchingActivity, LockActivity.class);
            launchingActivity.overridePendingTransition(R.anim.activity_slide_in_up,
                    R.anim.fade_out);
            return true;
        }
        return false;
    }

    public void clearActivityLaunching() {
        activityLaunching.set(false);
    }

    // ======================================================
    // Push messages handling
    // ======================================================

    public void handlePusherMessage(String pub) {
        // The wake lock is taken before parsing. On any failure it is released again, so the count
        // stays balanced. Unlike GCM messages, these are handled whether or not a driver is logged
        // in.
        acquireWakeLock();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(pub);
            PushMessageData data = new PushMessageData();
            data.setUserId(loginStore.getDriverId());
            data.setChannel("pusher");
            data.setPayload(jsonObject);
            data.setType(JsonUtils.getString(jsonObject, "type"));
            data.insert();
            handler.post(new PushMessageTask(this, data));
        } catch (Exception e) {
            Logger.logError("Error in processing Pusher push-message");
            releaseWakeLock();
        }
    }

    public void handleGcmMessage(Intent msg) {
        // Ignored entirely when no driver is logged in, and no wake lock is taken then.
        if (this.loginStore.isLoggedIn()) {
            acquireWakeLock();
            try {
                // Built from a fixed set of ten extras; an absent extra yields null, and
                // org.json's put with a null value removes the key, so that key is missing from
                // the payload.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("creation", msg.getStringExtra("creation"));
                jsonObject.put("driver_pk", msg.getStringExtra("driver_pk"));
                jsonObject.put("type", msg.getStringExtra("type"));
                jsonObject.put("booking", msg.getStringExtra("booking"));
                jsonObject.put("param", msg.getStringExtra("param"));
                jsonObject.put("message", msg.getStringExtra("message"));
                jsonObject.put("ping", msg.getStringExtra("ping"));
                jsonObject.put("request", msg.getStringExtra("request"));
                jsonObject.put("office_pk", msg.getStringExtra("office_pk"));
                jsonObject.put("driver_stage", msg.getStringExtra("driver_stage"));
                Logger.logDebug("message: " + jsonObject);
                PushMessageData data = new PushMessageData();
                data.setUserId(this.loginStore.getDriverId());
                data.setChannel("gcm");
                data.setPayload(jsonObject);
                data.setType(msg.getStringExtra("type"));
                data.insert();
                // Stored first, then posted, so handlePushMessage runs later on the main thread
                // with the wake lock already counted.
                this.handler.post(new PushMessageTask(this, data));
            } catch (Exception e) {
                Logger.logError("Error in processing Pusher push-message");
                releaseWakeLock();
            }
        }
    }

    /**
     * Dispatches a stored push message by its type, skipping duplicates.
     */
    protected void handlePushMessage(PushMessageData data) {

        // Expects the lock taken by handlePusherMessage or handleGcmMessage; if it is missing,
        // this only logs and goes on.
        if (wakeLock == null || !wakeLock.isHeld()) {
            Logger.logError("WakeLock not acquired!");
        }

        try {
            JSONObject payload = data.getPayload();
            String msgChannel = data.getChannel();
            // The type comes from the payload, not from the stored record; for GCM both hold the
            // same extra.
            String type = JsonUtils.getString(payload, "type");
            String creation = JsonUtils.getString(payload, "creation");

            // Stays "unknown" for branches that fail before setting a reference, and is passed to
            // PushCountTask as is.
            String refId = "unknown";

            // Each branch acts only when the store's insert call returns true; otherwise the
            // record is marked "duplicate" and nothing else happens.
            PushGuardStore store = PushGuardStore.getInstance(getInstance());

            Logger.logDebug("push message (" + msgChannel + ") type: " + type + " payload: " + payload);
            pushLogger.recordPusherCall(msgChannel, type, payload.toString().length());

            if ("location-request".equals(type)) {
                try {
                    // The request field is itself a JSON string; its url is both the dedup key and
                    // the reference, and is null when absent.
                    String jsonRequest = JsonUtils.getString(payload, "request");
                    JSONObject rObj = new JSONObject(jsonRequest);
                    String url = JsonUtils.getStringOrDefault(rObj, "url", null);
                    data.setRefId(url);
                    if (store.insertIfAbsent("location-request", url, creation)) {
                        // Status is saved and the acknowledgement sent before the location update,
                        // so a failure in the update does not hold back the acknowledgement.
                        data.setStatus("ok").save();
                        // When successfully parsed form push, acknowledge
                        acknowledgePush(data);
                        getLocationHelper().sendLocationUpdate(url);
                    } else {
                        data.setStatus("duplicate").save();
                    }
                } catch (Exception e) {
                    data.setStatus("invalid").save();
                }
            } else if ("booking".equals(type)) {
                Logger.logDebug("New push booking arrived (" + msgChannel + ") ");
                try {
                    // The booking field is a nested JSON string whose pk becomes the reference;
                    // its optional param object is handed to handleRedispatch.
                    JSONObject bookingTask = new JSONObject(JsonUtils.getString(payload, "booking"));
                    refId = bookingTask.getString("pk");
                    data.setRefId(refId);
                    if (store.insertIfAbsent("booking", refId, creation)) {
                        Logger.logDebug("New push booking arrived (" + msgChannel + "): OK");
                        // When successfully parsed form push,
                        // an acknowledge is sent
                        data.setStatus("ok").save();
                        acknowledgePush(data);
                        JSONObject jsonParam = JsonUtils.getJsonObject(bookingTask, "param");
                        syncManager.handleRedispatch(refId, jsonParam, loginStore.getDriverId());
                    } else {
                        Logger.logDebug("New push booking arrived (" + msgChannel + "): duplicate");
                        data.setStatus("duplicate").save();
                    }
                } catch (Exception e) {
                    Logger.logDebug("New push booking arrived (" + msgChannel + "): invalid");
                    data.setStatus("invalid").save();
                }
            } else if ("updated-booking".equals(type)) {
                // same as "booking", so ignoring param
                try {
                    JSONObject bookingTask = new JSONObject(JsonUtils.getString(payload, "booking"));
                    refId = bookingTask.getString("pk");
                    data.setRefId(refId);
                    if (store.insertIfAbsent("updated-booking", refId, creation)) {
                        data.setStatus("ok").save();
                        acknowledgePush(data);
                        // Unlike "booking", only the pk is used, and the booking is fetched again
                        // asynchronously.
                        syncManager.fetchBookingAsync(refId, loginStore.getDriverId(), true);
                    } else {
                        data.setStatus("duplicate").save();
                    }
                } catch (Exception e) {
                    data.setStatus("invalid").save();
                }
            } else if ("completed-booking".equals(type)) {
                // This branch has no inner try, so a parse failure falls to the outer catch: the
                // wake lock is released, no status is saved, and PushCountTask does not run. The
                // same holds for the cancelled-booking, message, ping and update-driver-settings
                // branches.
                BookingCompleteRequestData completeRequestData = new BookingCompleteRequestData(
                        JsonUtils.getString(payload, "booking"));
                refId = completeRequestData.getPk();
                data.setRefId(refId);
                if (store.insertCompletedBookingOnce(completeRequestData, creation)) {
                    data.setStatus("ok").save();
                    acknowledgePush(data);
                    completeRequestData.setDriverId(loginStore.getDriverId());
                    syncManager.handleOfficeComplete(completeRequestData);
                } else {
                    data.setStatus("duplicate").save();
                }
            } else if ("cancelled-booking".equals(type)) {
                // system cancel
                BookingCancelRequestData cancelRequestData = new BookingCancelRequestData(
                        JsonUtils.getString(payload, "booking"));
                refId = cancelRequestData.getPk();
                data.setRefId(refId);
                if (store.insertCancelledBookingOnce(cancelRequestData, creation)) {
                    data.setStatus("ok").save();
                    acknowledgePush(data);
                    cancelRequestData.setDriverId(loginStore.getDriverId());
                    syncManager.handleOfficeCancel(cancelRequestData);
                } else {
                    data.setStatus("duplicate").save();
                }
            } else if ("message".equals(type)) {
                MessageData messageData = new MessageData(JsonUtils.getString(payload, "message"));
                // The message text serves as the reference shown in the push record.
                refId = messageData.getText();
                data.setRefId(refId);
                if (store.insertMessageOnce(messageData, creation)) {
                    data.setStatus("ok").save();
                    acknowledgePush(data);
                    MessageDispatcher.getInstance(instance).handleMessage(messageData);
                } else {
                    data.setStatus("duplicate").save();
                }
            } else if ("ping".equals(type)) {
                PingData pingData = new PingData(JsonUtils.getString(payload, "ping"));
                // Reference is the two values joined as strings, for example driver pk "17" and
                // ping "3" give "173".
                refId = pingData.getDriverPk() + pingData.getPing();
                data.setRefId(refId);
                if (store.insertPingOnce(pingData, creation)) {
                    data.setStatus("ok").save();
                    // no acknowledge is sent for pings
                    PingHandler.getInstance(this).handlePing(pingData);
                } else {
                    data.setStatus("duplicate").save();
                }
            } else if ("update-driver-settings".equals(type)) {
                // No acknowledgement is sent for settings updates; the settings are reloaded for
                // the pk in the payload.
                refId = JsonUtils.getString(payload, "driver_pk");
                data.setRefId(refId);
                if (store.insertIfAbsent("update-driver-settings", refId, creation)) {
                    data.setStatus("ok").save();
                    loginStore.reloadDriverSettings(refId);
                } else {
                    data.setStatus("duplicate").save();
                }
            } else if ("office-stage".equals(type)) {
                try {
                    // getString throws on any missing key, which the inner catch records as
                    // "invalid".
                    String officePK = payload.getString("office_pk");
                    String driverPK = payload.getString("driver_pk");
                    String stage = payload.getString("driver_stage");
                    data.setRefId(officePK + stage);
                    if (store.insertPushMessageOnce(data, creation)) {
                        acknowledgePush(data);
                        OfficeStageRequestData officeStageData = new OfficeStageRequestData();
                        officeStageData.setName(officePK)
                            .setPk(driverPK).setDriverStageName(stage);
                        OfficeManager.getInstance(instance).updateStage(officeStageData);
                    } else {
                        data.setStatus("invalid").save();
                    }
                } catch (Exception e) {
                    data.setStatus("invalid").save();
                }
            } else if ("update-fleet".equals(type)) {
                // office update fleet info
                Logger.logDebug("Office update notification received: push = " + payload.toString());

                try {
                    String officePK = payload.getString("office_pk");
                    // Reference joins the office pk and the driver pk.
                    data.setRefId(officePK + payload.getString("driver_pk"));
                    if (store.insertPushMessageOnce(data, creation)) {
                        acknowledgePush(data);
                        DriverProfileData driverProfile = this.loginStore.getDriverProfile();
                        officeManager.refreshOfficeSettings(driverProfile, officePK, false);
                    } else {
                        data.setStatus("invalid").save();
                    }
                } catch (Exception e) {
                    data.setStatus("invalid").save();
                }
            } else {
                Logger.logError("Unknown push message type: " + type);
                data.setStatus("unknown").save();
            }

            DriverProfileData driverInfo = loginStore.getDriverProfile();
            // Null when no profile is stored; it is passed on to the count task as is.
            String driverPK = driverInfo != null ? driverInfo.getPk() : null;

            PushCountTask task = new PushCountTask(this);
            // The count task receives channel, type, reference and driver pk in that order; it
            // runs only when no exception reached the outer catch.
            AppUtils.execute(task, new String[] {msgChannel, type, refId, driverPK});
        } catch (Exception e) {
            Logger.logError("Error in push message handling, e = " + e.getMessage());
            releaseWakeLock();
        }
    }

    protected void acknowledgePush(PushMessageData data) {
        sendPushStatus(data, "ok");
    }

    /**
     * Each call adds one to the wake lock count before starting NetworkService, which gets the
     * token, type, reference, status and channel as extras.
     */
    protected void sendPushStatus(PushMessageData data, String status) {
        acquireWakeLock();
        final Intent statusIntent = new Intent(getInstance(), NetworkService.class);
        statusIntent.putExtra("access_token", getDriverToken());
        statusIntent.putExtra("type", data.getType());
        statusIntent.putExtra("pk", data.getRefId());
        statusIntent.putExtra("status", status);
        statusIntent.putExtra("channel", data.getChannel());
        startService(statusIntent);
    }

    // ======================================================
    // Soundpool related stuff
    // ======================================================

    protected void initSounds() {
        // Pool of up to 10 streams on the system stream. SoundPool.load works asynchronously, so a
        // play call made just after startup can return 0 while samples are still loading.
        WebnetApplication.soundPool = new SoundPool(10, android.media.AudioManager.STREAM_SYSTEM, 0);
        WebnetApplication.soundIds.put(0,
            WebnetApplication.soundPool.load(this, R.raw.booking_notification, 1));
        WebnetApplication.soundIds.put(1,
            WebnetApplication.soundPool.load(this, R.raw.booking_update, 1));
        WebnetApplication.soundIds.put(10, WebnetApplication.soundPool.load(this, R.raw.message_new, 1));
    }

    public static void playSound(int type) {
        playSoundMaybeVibrate(type, false);
    }

    public static void playSoundMaybeVibrate(int type, boolean vibrate) {
        // A type without an entry plays nothing, but the vibration below still runs when
        // requested.
        Integer soundId = (Integer) WebnetApplication.soundIds.get(type);
        Logger.logDebug("Play sound, type: " + type + ", soundId" + soundId);
        if (soundId != null) {
            if (WebnetApplication.soundPool.play(soundId, 1, 1, 1, 0, 1) == 0) {
                Logger.logDebug("Failed to play sound: " + soundId);
            }
        }
        if (vibrate) {
            vibrate();
        }
    }

    public static void vibrate() {
        Vibrator vibrator = (Vibrator) getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Pattern in milliseconds: no delay, then three 250 ms pulses each followed by a 150
            // ms pause, 1200 ms in total; -1 means it does not repeat.
            vibrator.vibrate(new long[] {0, 250, 150, 250, 150, 250, 150}, -1);
        }
    }

    public static SessionHelper getSessionHelper() {
        return sessionHelper;
    }

    // ======================================================
    // Connectivity stuff
    // ======================================================

    protected synchronized void registerConnectivity() {
        // The receiver tracks later changes; the lines below set the current state once. No active
        // network yields connected == false.
        instance.registerReceiver(connectivityReceiver, connectivityFilter);
        ConnectivityManager connectivityManager =
            (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();
        connected = networkInfo != null ? networkInfo.isConnected() : false;
    }

    public static Boolean isConnected() {
        return connected;
    }

    public static NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    public static String getNetworkType() {
        String networkType = "---";
        // Returns "---" when there is no network or the network is not mobile, for example Wi-Fi.
        if (WebnetApplication.getNetworkInfo() == null ||
                WebnetApplication.getNetworkInfo().getType() != ConnectivityManager.TYPE_MOBILE) {
            return networkType;
        }

        TelephonyManager manager = (TelephonyManager) WebnetApplication.getInstance()
            .getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            switch (manager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT: networkType = "1xRTT"; break;
                case TelephonyManager.NETWORK_TYPE_CDMA: networkType = "CDMA"; break;
                case TelephonyManager.NETWORK_TYPE_EDGE: networkType = "EDGE"; break;
                case TelephonyManager.NETWORK_TYPE_EHRPD: networkType = "eHRPD"; break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0: networkType = "EVDO-0"; break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A: networkType = "EVDO-A"; break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B: networkType = "EVDO-B"; break;
                case TelephonyManager.NETWORK_TYPE_GPRS: networkType = "GPRS"; break;
                case TelephonyManager.NETWORK_TYPE_HSDPA: networkType = "HSDPA"; break;
                case TelephonyManager.NETWORK_TYPE_HSPA: networkType = "HSPA"; break;
                case TelephonyManager.NETWORK_TYPE_HSPAP: networkType = "HSPA+"; break;
                case TelephonyManager.NETWORK_TYPE_HSUPA: networkType = "HSUPA"; break;
                case TelephonyManager.NETWORK_TYPE_IDEN: networkType = "iDen"; break;
                case TelephonyManager.NETWORK_TYPE_LTE: networkType = "LTE"; break;
                case TelephonyManager.NETWORK_TYPE_UMTS: networkType = "UMTS"; break;
                // Any network type not listed above is reported as "UNKNOWN"; a missing
                // TelephonyManager gives "NO-TELEPHONY".
                default: networkType = "UNKNOWN"; break;
            }
        } else {
            networkType = "NO-TELEPHONY";
        }
        return networkType;
    }

    // ======================================================
    // WakeLock-related stuff
    // ======================================================

    private Object wakeLockLock = new Object();
    /**
     * Number of acquireWakeLock calls not yet matched by releaseWakeLock.
     */
    private volatile int wakeLockCount = 0;
    /**
     * Created lazily by acquireWakeLock and set back to null when the last count is released.
     */
    volatile PowerManager.WakeLock wakeLock;

    private PowerManager.WakeLock createWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes the acquire turn the screen on, and the bright screen lock
        // keeps it on while the lock is held.
        return powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakelook");
    }

    public boolean isWakeLockHeld() {
        synchronized (wakeLockLock) {
            return wakeLock == null ? false : wakeLock.isHeld();
        }
    }

    public void acquireWakeLock() {
        // Problems are only collected inside the lock and reported after it, so logging and
        // analytics never run while wakeLockLock is held.
        String oops = null;

        synchronized (wakeLockLock) {
            if (wakeLock == null) {
                wakeLock = createWakeLock();
            }

            if (wakeLock != null) {
                if (!wakeLock.isHeld() && wakeLockCount > 0) {
                    oops = "not held while mHeldWakeLockCount > 0";
                }

                // The platform lock is acquired only when it is not held, with a 2-minute timeout;
                // every call still adds one to the count. Example: three calls give a count of 3
                // with one platform acquire. If the timeout expired while the count was above 0,
                // the lock is acquired again and the mismatch is reported.
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire(2 * 60 * 1000L /* 2 minutes */);
                }

                wakeLockCount++;
                Logger.logDebug("held count after acquire = " + wakeLockCount);
            }
        }

        if (oops != null) {
            Logger.logError(oops);
            Answers.getInstance().logCustom(new CustomEvent("WakeLock")
                .putCustomAttribute("err_msg", oops));
        }
    }

    public void releaseWakeLock() {
        String oops = null;

        synchronized (wakeLockLock) {
            if (wakeLock != null) {
                // Only the last count releases the platform lock and drops the object. Example:
                // from a count of 3, two calls bring it to 1 and the third releases. If the
                // timeout has already expired, only a report is made, and the count is still
                // reset.
                if (wakeLockCount == 1) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    } else {
                        oops = "not held while mHeldWakeLockCount == 1 (could also be a timeout)";
                    }

                    wakeLockCount = 0;

                    wakeLock = null;
                } else if (wakeLockCount > 1) {
                    wakeLockCount--;
                } else {
                    oops = "released while mHeldWakeLockCount == 0";
                }

                Logger.logDebug("held count after release = " + wakeLockCount);
            } else {
                oops = "cannot release, mWakeLock == null";
            }
        }

        if (oops != null) {
            Logger.logError(oops);
            Answers.getInstance().logCustom(new CustomEvent("WakeLock")
                .putCustomAttribute("err_msg", oops));
        }
    }


    // ======================================================
    // Android version check at Google Play
    // ======================================================

    public void checkAppVersion(Activity context) {
        // Defaults to 0 when never stored, so the first call always runs the check.
        long lastApiExchange = prefs.getLong("last_version_check_ts", 0);

        long currentTime = System.currentTimeMillis();
        boolean twentyFourHoursExceeded = (currentTime - lastApiExchange) >
                                          TimeUnit.HOURS.toMillis(24);

        if (twentyFourHoursExceeded) {
            // The timestamp is committed before the check runs, so a failing check is not retried
            // until 24 hours have passed.
            prefs.edit().putLong("last_version_check_ts", currentTime).commit();
            try {
                MarketService marketService = new MarketService(context);
                marketService.locale(Locale.getDefault().toString());
                marketService.level(0).checkVersion();
            } catch (Exception e) {
                Logger.logError("Version check failed");
            }
        } else {
            Logger.logDebug("Last app version check done within 24h");
        }
    }

    /**
     * The context argument is not used; the watcher comes from the singleton instance.
     */
    public static RefWatcher getRefWatcher(Context context) {
        return getInstance().refWatcher;
    }
}
