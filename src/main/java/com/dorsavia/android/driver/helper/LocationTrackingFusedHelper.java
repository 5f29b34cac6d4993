package com.dorsavia.android.driver.helper;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.async.BookingStateListener;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.callbacks.DriverStatusListener;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.geo.GeoUtils;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.LocationTrackingData;
import com.cylavik.util.Logger;
import com.cylavik.util.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that sets a tracking mode from driver status and active booking and requests GPS,
 * network and fused updates. It picks the best fix, buffers track points in ACCURATE, and builds
 * upload messages on an alarm-driven cadence.
 */
public final class LocationTrackingFusedHelper
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        DriverStatusListener,
        BookingStateListener {

    /**
     * Location tracking mode
     */
    public enum Mode {
        /**
         * Location tracking off
         */
        OFF,
        /**
         * Network provider only, low frequency
         */
        IDLE,
        /**
         * GPS and network providers, higher frequency
         */
        AVAILABLE,
        /**
         * Active booking - highest frequency, tracking samples are buffered
         */
        ACCURATE
    }

    /**
     * The current location tracking mode
     */
    Mode mode = Mode.OFF;
    /**
     * The location update interval
     */
    private long updateInterval = 40000;
    /**
     * The minimum distance between location updates (meters)
     */

    private float minDistance = 100;
    /**
     * The buffer with location tracking samples
     */
    LocationBuffer trackingBuffer = new LocationBuffer(this, 3600);

    WebnetApplication application = null;

    /**
     * Object lock for Google-API
     */
    private Object clientLock = new Object();
    /**
     * The polling interval in IDLE mode
     */

    private long idleInterval = 40 * 1000;

    /**
     * The polling interval in AVAILABLE mode
     */
    private long availableInterval = 30 * 1000;
    /**
     * Delay between alarm-driven upload checks after the first immediate one.
     */
    private long uploadInterval = 30 * 1000;

    /**
     * Timestamp of the last tracking point added to an upload message
     */
    long lastSentPointTime = -1;

    /**
     * Location drift correction object
     */
    private ClockDriftMonitor clockCorrection = new ClockDriftMonitor(this);
    /**
     * The previous location sample
     */
    private LocationFix previousLocation = null;

    /**
     * The location used in the last built upload message
     */
    private LocationFix lastReportedLocation = null;
    /**
     * The last time an upload was attempted (timestamp)
     */
    private Long lastSendTime = null;
    /**
     * Timestamp of the latest buffered tracking sample; only newer samples are buffered
     */
    private long lastTrackingTime = 0;
    /**
     * The GPS provider enabled or not
     */
    boolean gpsEnabled = false;
    /**
     * The GPS provider status
     */
    int gpsStatus = -1;
    /**
     * The network provider enabled or not
     */
    boolean networkEnabled = false;
    /**
     * The network provider status
     */
    int networkStatus = -1;

    /**
     * The GPS location listener
     */

    private LocationListener gpsListener =  new GpsLocationListener(this);

    /**
     * The network location listener
     */
    private LocationListener networkListener = new NetworkLocationListener(this);

    /**
     * The fused location listener
     */
    private com.google.android.gms.location.LocationListener fusedListener
            = new FusedLocationCallback(this);

    private Runnable reconnectTask = new ApiClientReconnectRunnable(this);

    LocationFix gpsLocation = new LocationFix(this, LocationManager.GPS_PROVIDER, null);
    LocationFix networkLocation = new LocationFix(this, LocationManager.NETWORK_PROVIDER, null);
    LocationFix fusedLocation = new LocationFix(this, LocationManager.FUSED_PROVIDER, null);

    /**
     * Threshold of 60000 ms for a fix counting as significantly newer or older in
     * pickBetterLocation.
     */
    private static final long MAX_LOCATION_AGE_MS = TimeUnit.SECONDS.toMillis(60);
    /**
     * Active booking source and driver state
     */
    private ActiveBookingManager bookingSource;
    private DriverStateManager driverSession;

    private GoogleApiClient apiClient;
    /**
     * Singleton for location helper
     */
    private static volatile LocationTrackingFusedHelper instance = null;
    /**
     * Must match the action of the Intent built in the constructor.
     */
    private IntentFilter locationFilter = new IntentFilter("intent-filter-location-update");

    /**
     * The intent for sending app-level broadcasts
     */
    protected volatile PendingIntent alarmIntent;
    /**
     * Alarm manager for broadcasts
     */
    protected AlarmManager alarmManager;

    /**
     * Has the location broadcast receiver been registered
     */

    private boolean receiverRegistered = false;

    private BroadcastReceiver locationReceiver = new LocationUpdateReceiver(this);
    /**
     * The location manager
     */
    private LocationManager locationManager;

    /**
     * The location data upload lock
     */
    AtomicBoolean sending = new AtomicBoolean(false);

    SendResultLog statsWindow = new SendResultLog(this, 30);
    private LocationStatistics sourceWindow = new LocationStatistics(this, 15);
    Long lastUpdateTimestamp = null;
    Long lastFailedSendTime = null;
    long successfulSendCount = 0;
    long failedSendCount = 0;
    Long lastFlushTime = null;
    /**
     * Time when the last location sample was evaluated
     */
    private Long lastEvaluateTime = null;
    /**
     * Time when location tracker session was started
     */
    private Long sessionStart = null;
    long fusedSampleCount = 0;
    long idleSampleCount = 0;
    /**
     * Number of upload tasks that were started
     */
    private long queuedCount = 0;
    /**
     * Number of uploads that were skipped
     */
    private long skippedCount = 0;

    /**
     * Handler used to handle GMS tasks (thread message queue based on Android Looper)
     */
    private Handler handler;


    /**
     * Constructor
     *
     * @param app
     * @param activeBookingManager
     * @param driverState
     */
    private LocationTrackingFusedHelper(WebnetApplication app, ActiveBookingManager activeBookingManager,
                                        DriverStateManager driverState) {
        application = app;
        handler = new Handler();
        bookingSource = activeBookingManager;
        driverSession = driverState;

        Intent locIntent = new Intent("intent-filter-location-update");
        // Alarm broadcasts use the same action as locationFilter, so they reach locationReceiver
        // once it is registered. The client is built here but connected only when a mode other
        // than OFF is applied.
        alarmIntent = PendingIntent.getBroadcast(application, 0, locIntent, 0);
        alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);

        getApiClient();
    }

    /**
     * Get singleton instance
     *
     * @param app
     * @return LocationTrackingFusedHelper instance
     */
    public static LocationTrackingFusedHelper getInstance(WebnetApplication app,
                                                          ActiveBookingManager activeBookingManager, DriverStateManager driverState) {
        // Double-checked locking on the volatile field. The arguments are used only by the first
        // call; later calls return the existing instance unchanged.
        if (instance == null) {
            synchronized (LocationTrackingFusedHelper.class) {
                if (instance == null) {
                    instance = new LocationTrackingFusedHelper(app, activeBookingManager, driverState);
                }
            }
        }

        return instance;
    }

    /**
     * Apply new tracking mode
     *
     * @param newMode
     */
    private void applyMode(Mode newMode) {
        Logger.logDebug("currentMode = " + mode.name() + ", newMode = " + newMode.name());
        // Only the check-and-set of mode is under the lock; the teardown and re-registration below
        // run outside it. An unchanged mode returns early, so repeated status events leave
        // existing registrations alone.
        synchronized (instance) {
            if (mode.equals(newMode)) {
                return;
            }
            mode = newMode;
        }

        boolean useGps = false;
        boolean useNetwork = false;

        // Drop every existing registration before adding new ones, so a mode switch never leaves
        // listeners from the old mode active. Unregistering the receiver also cancels the pending
        // alarm.
        unregisterLocationReceiver();
        locationManager.removeUpdates(gpsListener);
        locationManager.removeUpdates(networkListener);
        removeFusedUpdates();

        switch (newMode) {
            case OFF:
                disconnectApiClient();
                break;
            case IDLE:
                updateInterval = idleInterval;
                minDistance = 100;
                uploadInterval = 30 * 1000;
                clockCorrection.calibrate();
                useGps = false;
                connectApiClient();
                resetStats();
                useNetwork = true;
                break;
            case AVAILABLE:
                updateInterval = availableInterval;
                minDistance = 25;
                uploadInterval = 30 * 1000;
                clockCorrection.calibrate();
                useGps = true;
                connectApiClient();
                resetStats();
                useNetwork = true;
                break;
            case ACCURATE:
                // One-second interval and zero displacement, so every fix reaches processLocation
                // while a booking is active.
                updateInterval = 1000;
                minDistance = 0;
                uploadInterval = 30 * 1000;
                useGps = true;
                connectApiClient();
                resetStats();
                useNetwork = true;
                clockCorrection.calibrate();
                break;
        }

        // Buffered track points are discarded on every actual mode change, including leaving
        // ACCURATE.
        trackingBuffer.clear();

        boolean gpsExists = false;
        boolean networkExists = false;

        // Without location permission getProvider throws SecurityException. A provider that is
        // missing or unreadable gets no update request below.
        try {
            if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                gpsExists = true;
            }
        } catch (SecurityException e) {
            Logger.logError("no permission/right/access to gps location provider");
        } catch (Exception e) {
            Logger.logError("cannot get gps location provider, e = " + e.getMessage());
        }

        try {
            if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                networkExists = true;
            }
        } catch (SecurityException e) {
            Logger.logError("no permission/right/access to gps location provider");
        } catch (Exception e) {
            Logger.logError("cannot get gps location provider, e = " + e.getMessage());
        }

        Logger.logDebug("\nLOC applied criteria: dist=" + minDistance + ", freq=" + updateInterval + ", uplInterval=" + uploadInterval);

        // location updates: gps
        if (useGps && gpsExists) { // gps exists
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateInterval, minDistance,
                        gpsListener);
            } catch (Exception e) {
                Logger.logError("failed in requesting GPS location updates, e = " + e.getMessage());
            }

        }

        // location updates: network
        if (useNetwork && networkExists) { // network exists
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateInterval, minDistance,
                        networkListener);
            } catch (Exception e) {
                Logger.logError("failed in requesting NETWORK location updates, e = " + e.getMessage());
            }
        }

        // location updates: fused
        if (mode != Mode.OFF) {
            requestFusedUpdates(mode, minDistance, updateInterval);
            registerLocationReceiver();
        }
    }

    public void updateTrackingMode() {
        int activeStatus = 0;
        // Without a driver state manager the status stays 0, which maps to OFF.
        if (driverSession != null) {
            activeStatus = driverSession.getDriverStatus();
        }

        // driver status 1 maps to AVAILABLE, 2..4 to IDLE, anything else turns tracking off
        Mode newMode;
        switch (activeStatus) {
            case 1: {
                newMode = Mode.AVAILABLE;
            }
            break;
            case 2:
            case 3:
            case 4: {
                newMode = Mode.IDLE;
            }
            break;
            default: {
                newMode = Mode.OFF;
            }
            break;
        }

        // Only AVAILABLE is raised to ACCURATE with an active booking; statuses 2..4 stay IDLE
        // even with a booking.
        if (bookingSource != null && bookingSource.hasActiveBooking() && newMode.equals(Mode.AVAILABLE)) {
            newMode = Mode.ACCURATE;
        }

        applyMode(newMode);
    }

    final void processLocation() {
        try {
            // A logged-out driver triggers a mode re-evaluation before the fix is processed.
            DriverStateManager sessionInfo = DriverStateManager.getInstance(application);
            if (!sessionInfo.isLoggedIn()) {
                updateTrackingMode();
            }
        } catch (Exception e) {
            Logger.logError("Error in reading driver login status");
        }

        // Capture the previous fix before chooseBestLocation, which overwrites previousLocation
        // with the new choice.
        LocationFix oldLocationFix = previousLocation;
        LocationFix newLocationFix = chooseBestLocation();

        if (oldLocationFix != null) {
            Logger.logDebug("\nLOC prev: " + oldLocationFix.getLocation());
        }
        if (newLocationFix != null) {
            Logger.logDebug("\nLOC new: " + newLocationFix.getLocation());
        }

        if ((newLocationFix != null) && newLocationFix.hasLocation()) {
            EventBus.getDefault().post(newLocationFix.getLocation());
            // Every valid fix is posted to the event bus; only the buffering below is skipped when
            // the driver has not moved beyond minDistance. In ACCURATE minDistance is 0, so only a
            // fix at exactly the same spot counts as nearby.
            if (isNearby(newLocationFix, oldLocationFix)) {
                return;
            } else {
                if (mode.equals(Mode.ACCURATE)) {
                    BookingData booking = bookingSource.getActiveBooking();
                    if (booking != null && booking.getPk() != null) {
                        // Fix time is UTC epoch milliseconds; a detected drift offset is added
                        // before it is compared and stored.
                        long utcTime = newLocationFix.getLocation().getTime();
                        if (clockCorrection.isDrifting()) {
                            utcTime += clockCorrection.getOffset();
                        }

                        // Buffered points keep strictly increasing corrected timestamps. A sample
                        // with an equal or older time is dropped, such as a network fix arriving
                        // after a newer GPS fix.
                        if (utcTime > lastTrackingTime) {
                            lastTrackingTime = utcTime;
                            LocationTrackingData trackPoint = new LocationTrackingData(newLocationFix.getLocation(), utcTime, booking.getPk());
                            trackingBuffer.add(trackPoint);
                        } else {
                            Logger.logDebug("Skipping location sample having older timestamp");
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an empty object when there is no fix, and on a JSONException returns the fields put
     * so far. Calling this also runs chooseBestLocation, which updates previousLocation and adds a
     * sample to sourceWindow.
     */
    final JSONObject buildLocationMessage() {
        JSONObject msgData = new JSONObject();
        LocationFix locationFix = chooseBestLocation();
        // Set even when null, in which case isUpdateNecessary treats the next check as moved. A
        // copy, since the listeners refresh the provider's fix object in place.
        lastReportedLocation = locationFix == null ? null : new LocationFix(this, locationFix.getProvider(), locationFix.getLocation());
        if ((locationFix != null) && locationFix.hasLocation()) {

            Location loc = locationFix.getLocation();

            try {

                long locationTimestamp = loc.getTime();
                // Uses the same drift offset as buffered points, so the reported timestamp and the
                // track point times share one clock.
                if (clockCorrection.isDrifting()) {
                    locationTimestamp += clockCorrection.getOffset();
                }

                // Time.set takes epoch milliseconds; format3339(false) gives a full date-time
                // string in the Time's zone.
                Time t = new Time();
                t.set(locationTimestamp);
                msgData.put("timestamp", t.format3339(false));

                if (WebnetApplication.isConnected()) {
                    if (WebnetApplication.getNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
                        msgData.put("mobile_network_type", WebnetApplication.getNetworkType());
                    }
                    msgData.put("connection_network_type", WebnetApplication.getNetworkInfo().getTypeName());
                }
                msgData.put("longitude", loc.getLongitude());
                msgData.put("latitude", loc.getLatitude());

                if (loc.hasSpeed()) {
                    msgData.put("speed", loc.getSpeed());
                }
                if (loc.hasAltitude()) {
                    msgData.put("elevation", loc.getAltitude());
                }
                if (loc.hasBearing()) {
                    msgData.put("bearing", loc.getBearing());
                }

                if (loc.hasAccuracy()) {
                    msgData.put("accuracy", loc.getAccuracy());
                }

                if (trackingBuffer.getCount() > 0) {
                    // Attach buffered tracking points (up to 200) for one booking
                    String bookingPk = trackingBuffer.getFirstBookingPk();
                    ArrayList<LocationTrackingData> list = trackingBuffer.getRecentByBookingPk(bookingPk,
                            200);

                    if (list.size() > 0) {
                        JSONObject tracked = new JSONObject();
                        tracked.put("booking_pk", bookingPk);
                        JSONArray points = new JSONArray();

                        for (LocationTrackingData trackedPointInfo : list) {
                            points.put(trackedPointInfo.toJson());
                            // Ends holding the time of the last point written, in list order.
                            lastSentPointTime = trackedPointInfo.getTime();
                        }
                        Logger.logDebug("Added " + points.length() + " points to location update message.");
                        tracked.put("location_points", points);
                        msgData.put("tracking_data", tracked);
                    }
                }
            } catch (JSONException jsone) {

            }
        }
        return msgData;
    }

    @Override
    public void onStateChangeFailed(final BookingData booking, final String message) {
    }

    @Override
    public void onStateChanged(int phase, BookingData booking) {
        updateTrackingMode();
    }

    @Override
    public void onUpdatesStarted(int phase) {
    }

    @Override
    public void onUpdatesStopped(int phase) {
    }

    /**
     * Lazy initialization of Google API Client
     * @return the client, or null if it could not be built
     */
    private GoogleApiClient getApiClient() {
        // clientLock guards creation of apiClient. A build failure is reported to Answers and
        // leaves the client null, so every caller checks for null.
        synchronized (clientLock) {
            try {
                if (apiClient == null) {
                    apiClient = new GoogleApiClient.Builder(application)
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
                }
            } catch (Exception e) {
                CustomEvent buildFailedEvent = new CustomEvent("GoogleApiClientBuildFailed");
                if (e != null) {
                    buildFailedEvent.putCustomAttribute("exc_msg", e.getMessage());
                }
                Answers.getInstance().logCustom(buildFailedEvent);
            }
        }
        if (apiClient == null) {
            Logger.logError("GMS wasn't able to build the GoogleApiClient instance");
        }
        return apiClient;
    }

    /**
     * Make sure connection is established
     */
    private void connectApiClient() {
        synchronized (clientLock) {
            GoogleApiClient anApiClient = getApiClient();
            if (anApiClient != null &&
                    !anApiClient.isConnected()
                    && !anApiClient.isConnecting()) {
                anApiClient.connect();
            }
        }
    }

    final void reconnectApiClient() {
        synchronized (clientLock) {
            GoogleApiClient anApiClient = getApiClient();
            if (anApiClient != null &&
                    !anApiClient.isConnected()
                    && !anApiClient.isConnecting()) {
                anApiClient.reconnect();
            }
        }
    }

    /**
     * Disconnect from location services
     */
    private void disconnectApiClient() {
        synchronized (clientLock) {

            // Cancel a pending reconnect first, so a suspension callback cannot reconnect after
            // tracking was turned off.
            handler.removeCallbacks(reconnectTask);

            GoogleApiClient anApiClient = getApiClient();
            if (anApiClient != null && (anApiClient.isConnected() || anApiClient.isConnecting())) {
                anApiClient.disconnect();
            }
        }
    }

    /**
     * Request fused location updates
     * @param mode
     * @param minDistance
     * @param updateInterval
     */
    private void requestFusedUpdates(Mode mode, float minDistance, long updateInterval) {

        synchronized (clientLock) {
            if (mode == Mode.OFF) {
                return;
            }

            try {
                GoogleApiClient anApiClient = getApiClient();
                if (anApiClient == null) {
                    return;
                }

                if (!anApiClient.isConnected()) {
                    Logger.logDebug("GMS GoogleApiClient not yet connected");
                    return;
                }

                // High-accuracy priority is requested in every mode, IDLE included. The 16 ms
                // fastest interval lets fixes arrive at almost any rate, and minDistance filters
                // them by displacement.
                LocationRequest locationRequest = LocationRequest.create()
                        .setInterval(updateInterval)
                        .setFastestInterval(16)
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setSmallestDisplacement(minDistance);

                LocationServices.FusedLocationApi
                        .requestLocationUpdates(anApiClient, locationRequest, fusedListener);

                Logger.logDebug("GMS request for location updates placed");
            } catch (Exception x) {
                Logger.logError("GMS requesting location updates failed");
            }
        }
    }

    /**
     * Fetch last fused location from Google Fused Location APIs
     * @return The newly found location
     */
    private LocationFix fetchLastFusedLocation() {
        LocationFix location = null;

        synchronized (clientLock) {
            try {
                GoogleApiClient anApiClient = getApiClient();
                if (anApiClient == null) {
                    return null;
                }

                if (!anApiClient.isConnected()) {
                    Logger.logDebug("GMS GoogleApiClient not connected");
                    return null;
                }

                Location initialLocation = LocationServices.FusedLocationApi.getLastLocation(anApiClient);
                if (initialLocation != null) {
                    location = new LocationFix(this, LocationManager.FUSED_PROVIDER, initialLocation);
                }

                Logger.logDebug("GMS request for location updates placed");
            } catch (Exception x) {
                Logger.logError("GMS requesting location updates failed");
            }
        }

        return location;
    }

    /**
     * Remove Google Fused Location update requests
     */
    private void removeFusedUpdates() {
        synchronized (clientLock) {
            try {
                GoogleApiClient anApiClient = getApiClient();
                if (anApiClient == null) {
                    return;
                }
                Logger.logDebug("GMS stop request for location updates placed");
                if (anApiClient.isConnected()) {
                    LocationServices.FusedLocationApi
                            .removeLocationUpdates(anApiClient, fusedListener);
                    return;
                }
                Logger.logDebug("GMS cannot remove location updates, GoogleApiClient not connected");
            } catch (Exception x) {
                Logger.logError("GMS stopping location updates failed");
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.logDebug("GMS Location services connected.");
        updateTrackingMode();
        // applyMode asked for fused updates while the client was still connecting, and an
        // unchanged mode returns early there, so they are requested now.
        requestFusedUpdates(mode, minDistance, updateInterval);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.logDebug("GMS Location services suspended, cause = " + i);
        // reconnectTask runs after 60 s unless disconnectApiClient removes it first.
        handler.postDelayed(reconnectTask, 60 * 1000);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult != null) {
            CustomEvent connFailedEvent = new CustomEvent("GoogleApiClientConnFailed")
                    .putCustomAttribute("error_code", connectionResult.getErrorCode());

            connFailedEvent.putCustomAttribute("has_resolution",
                    connectionResult.hasResolution() ? "true" : "false");
            Answers.getInstance().logCustom(connFailedEvent);

            EventBus.getDefault().post(connectionResult);

            Logger.logInfo("GMS Location services connection failed with code "
                    + connectionResult.getErrorCode() + ", has resolution: " + connectionResult.hasResolution());
        }
    }

    /**
     * Returns the GPS location - maybe null
     *
     * @return location object which represents GPS location
     */
    public LocationFix getGpsLocation() {
        if (gpsLocation == null) {
            gpsLocation = new LocationFix(this, LocationManager.GPS_PROVIDER, null);
        }
        // Falls back to the last known fix only while none is held; once a listener has stored
        // one, it is kept.
        if (!gpsLocation.hasLocation() && (locationManager != null)) {
            Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            gpsLocation.setLocation(loc);
        }
        return gpsLocation;
    }

    /**
     * Returns the Network location - maybe null
     *
     * @return location object which represents Network location
     */
    public LocationFix getNetworkLocation() {
        if (networkLocation == null) {
            networkLocation = new LocationFix(this, LocationManager.NETWORK_PROVIDER, null);
        }
        if (!networkLocation.hasLocation() && (locationManager != null)) {
            Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            networkLocation.setLocation(loc);
        }
        return networkLocation;
    }

    /**
     * Returns the fused location - maybe null
     *
     * @return location object which represents fused location
     */
    public LocationFix getFusedLocation() {
        if (fusedLocation == null) {
            fusedLocation = new LocationFix(this, LocationManager.FUSED_PROVIDER, null);
        }
        // fetchLastFusedLocation returns null when the client is missing, not connected or has no
        // last location; the empty fix is then kept, as for GPS and network.
        if (!fusedLocation.hasLocation()) {
            LocationFix lastFix = fetchLastFusedLocation();
            if (lastFix != null) {
                fusedLocation = lastFix;
            }
        }
        return fusedLocation;
    }

    /**
     * The last fix chosen by chooseBestLocation - maybe null. Reading it adds no sample and
     * leaves previousLocation as it is.
     *
     * @return the latest best location fix
     */
    public LocationFix getLocationFix() {
        return previousLocation;
    }

    /**
     * Is the new location within the minimum distance of the previous one
     *
     * @param location
     * @param previousLocation
     * @return
     */
    private boolean isNearby(LocationFix location, LocationFix previousLocation) {
        if ((location == null) || (previousLocation == null)) {
            Logger.logError("invalid parameters");
            return false;
        }

        Location loc1 = location.getLocation();
        Location loc2 = previousLocation.getLocation();

        if ((loc1 == null) || (loc2 == null)) {
            Logger.logError("no location found");
            return false;
        }

        double distM = GeoUtils.distanceBetween(loc1, loc2);
        // Equal distance counts as nearby: with minDistance 25, a move of 25 m is nearby and 25.1
        // m is not. Null fixes or missing locations return false, so callers treat them as moved.
        return !(distM > minDistance);
    }

    /**
     * Picks the better of two location fixes by age and accuracy
     *
     * @param nLocFix
     * @param oLocFix
     * @return The location to be kept
     */
    private LocationFix pickBetterLocation(final LocationFix nLocFix, final LocationFix oLocFix) {
        LocationFix result;

        if (nLocFix == null) {
            return oLocFix;
        } else if (oLocFix == null) {
            return nLocFix;
        }

        nLocFix.getProvider();
        oLocFix.getProvider();

        final Location nLoc = nLocFix.getLocation();
        final Location oLoc = oLocFix.getLocation();
        result = oLocFix; // keeping the old location by default

        if (nLoc == null) {
            return oLocFix;
        } else if (oLoc == null) {
            return nLocFix;
        }

        // A fix without accuracy is given 100000 m, written into the Location object itself. It
        // therefore loses the accuracy comparison to almost any real fix, and the value stays on
        // that object for later callers.
        if (!nLoc.hasAccuracy()) {
            nLoc.setAccuracy(100000);
        }
        if (!oLoc.hasAccuracy()) {
            oLoc.setAccuracy(100000);
        }

        boolean isNewer;
        boolean isSignificantlyNewer;
        boolean isSignificantlyOlder;
        boolean isLessAccurate;
        boolean isSignificantlyLessAccurate;
        boolean isSignificantlyMoreAccurate;

        // Worked example: with the old fix at 20 m and the new one at 50 m and 10 s newer,
        // accuracyDiff is 30. That is less accurate but not significantly, so the new fix wins. At
        // 150 m the diff is 130, which is significantly less accurate, so the new fix wins only
        // once it is more than 60 s newer.
        long timeDiffMillis = nLoc.getTime() - oLoc.getTime();
        isNewer = timeDiffMillis > 0;
        isSignificantlyNewer = timeDiffMillis > MAX_LOCATION_AGE_MS;
        isSignificantlyOlder = timeDiffMillis < -MAX_LOCATION_AGE_MS;

        float accuracyDiffMeters = nLoc.getAccuracy() - oLoc.getAccuracy();
        isSignificantlyMoreAccurate = accuracyDiffMeters < -100;
        isLessAccurate = accuracyDiffMeters > 0;
        isSignificantlyLessAccurate = accuracyDiffMeters > 100;

        // New location is less accurate
        if (isLessAccurate) {
            // Use new if old location is too old
            if (isSignificantlyNewer) {
                return nLocFix;
            }
            // Use new if new location is newer and not significantly less accurate
            if (isNewer && !isSignificantlyLessAccurate) {
                return nLocFix;
            }
        } else {
            // do not use new location if it is significantly older
            if (isSignificantlyOlder) {
                return oLocFix;
            }
            // Use new if new location is newer or significantly more accurate
            if (isNewer || isSignificantlyMoreAccurate) {
                return nLocFix;
            }
        }

        return result;
    }

    /**
     * Chooses the best of the GPS, network and fused locations
     *
     * @return The location to be kept
     */
    public LocationFix chooseBestLocation() {
        LocationFix gpsFix = getGpsLocation();
        LocationFix networkFix = getNetworkLocation();
        LocationFix fusedFix = getFusedLocation();

        LocationFix gpsOrNetworkFix = pickBetterLocation(gpsFix, networkFix);
        LocationFix gpsOrFusedFix = pickBetterLocation(gpsFix, fusedFix);

        String gpsOrNetworkProvider = gpsOrNetworkFix.getProvider();
        String gpsOrFusedProvider = gpsOrFusedFix.getProvider();
        LocationFix bestFix = gpsOrNetworkFix;
        // gpsOrNetworkFix is GPS or network, and gpsOrFusedFix is GPS or fused. The names therefore
        // match only when both pairings picked GPS; GPS is then already best and the third
        // comparison is skipped.
        if (TextUtils.isEmpty(gpsOrNetworkProvider) || !gpsOrNetworkProvider.equals(gpsOrFusedProvider)) {
            // decide between gpsOrNetwork and fused
            bestFix = pickBetterLocation(gpsOrNetworkFix, gpsOrFusedFix);
        }

        if (bestFix != null) {
            lastEvaluateTime = System.currentTimeMillis();

            sourceWindow.add(new ProviderSample(this, bestFix));
        }

        // Every call replaces previousLocation, including the one from buildLocationMessage.
        // processLocation therefore measures movement against the last chosen fix, not the last
        // buffered one.
        previousLocation = bestFix;
        return previousLocation;
    }

    /**
     * Returns the last upload attempt time
     * @return the last upload attempt time
     */
    public Long getLastSendTime() {
        return lastSendTime;
    }

    /**
     * Returns the number of started uploads
     * @return the number of started uploads
     */
    public Long getQueuedCount() {
        return queuedCount;
    }

    public Long getSkippedCount() {
        return skippedCount;
    }

    public Long getSessionStart() {
        return sessionStart;
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public String getGpsStatusText() {
        return getProviderStatus(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkEnabled() {
        return networkEnabled;
    }

    public String getNetworkStatusText() {
        return getProviderStatus(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Status -1, set by resetStats until a listener reports, matches no case and falls back to the
     * enabled flag ("OK" or "---"). A name other than GPS, network or fused keeps status 0, which
     * equals OUT_OF_SERVICE. Fused is described by the client connection state.
     */
    public String getProviderStatus(String providerName) {
        int status = 0;
        boolean enabled = false;
        if (LocationManager.GPS_PROVIDER.equals(providerName)) {
            status = gpsStatus;
            enabled = gpsEnabled;
        } else if (LocationManager.NETWORK_PROVIDER.equals(providerName)) {
            status = networkStatus;
            enabled = networkEnabled;
        }
        if (!LocationManager.FUSED_PROVIDER.equals(providerName)) {
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    return "OutOfService";
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    return "Temp. Unavail.";
                case LocationProvider.AVAILABLE:
                    return "AVAILABLE";
            }
            return enabled ? "OK" : "---";
        } else {
            GoogleApiClient anApiClient = getApiClient();
            if (anApiClient == null) {
                return "ERROR";
            }
            if (anApiClient.isConnected()) {
                return "Connected";
            } else if (anApiClient.isConnecting()) {
                return "Conneting...";
            } else {
                return "Disconnected";
            }
        }
    }

    private void registerLocationReceiver() {
        // Place the location service update listener
        synchronized (instance) {
            if (!receiverRegistered) {
                receiverRegistered = true;
                application.registerReceiver(locationReceiver, locationFilter);
            }
            // Runs on every non-OFF mode change, so each switch fires an alarm immediately even
            // when the receiver was already registered.
            scheduleAlarm(true);
        }
    }

    /**
     * Cleanup
     */
    private void unregisterLocationReceiver() {
        synchronized (instance) {
            if (receiverRegistered) {
                // The alarm is cancelled only when the receiver was registered; both follow the
                // same flag.
                alarmManager.cancel(alarmIntent);
                application.unregisterReceiver(locationReceiver);

                receiverRegistered = false;
            }
        }
    }

    /**
     * Schedule the next alarm
     *
     * @param firstTime immediate first time
     */
    @SuppressLint("NewApi")
    void scheduleAlarm(boolean firstTime) {
        if (!mode.equals(Mode.OFF)) {
            // The first call after registering fires at once (delay 0); later calls wait
            // uploadInterval, which is 30 s in every mode.
            Long delay = firstTime ? 0 : uploadInterval;
            if (delay != null) {
                // From KitKat, set() may be deferred and batched by the system, so setExact keeps
                // the cadence; RTC_WAKEUP wakes the device when it fires.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, alarmIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, alarmIntent);
                }
            }
        }
    }

    /**
     * Check if an update is necessary
     *
     * @return true if an update must be sent immediately
     */
    final boolean isUpdateNecessary() {
        long currentTime = System.currentTimeMillis();
        // An update is forced when none has been recorded yet or the last one is more than 5
        // minutes (300000 ms) old.
        boolean canSkip = (lastUpdateTimestamp != null) && (currentTime - lastUpdateTimestamp <= (5 * 60 * 1000));
        if (!canSkip) {
            Logger.logDebug("too long since last update, location update necessary");

            return true;
        }

        // do not update if not enough data on tracking buffer and close to previous update point
        if (trackingBuffer.getCount() <= 0 && isNearby(previousLocation, lastReportedLocation)) {
            // Reached only with an empty buffer and no movement beyond minDistance since the last
            // built message. A null fix on either side makes isNearby false and forces an update.
            return false;
        }

        return true;
    }

    /**
     * Try uploading new update data
     *
     * @param jsonObj
     */
    void sendMessage(JSONObject jsonObj, String bookingPk) {
        // only send when tracking is on and no upload is in progress
        boolean sendNow = !mode.equals(Mode.OFF) && !sending.get();
        // compareAndSet lets only one upload task start while the flag is false. The flag is set
        // here and has to be cleared when the task ends, or every later call is counted as
        // skipped. lastSendTime below records the attempt even when it was skipped.
        if (sendNow && sending.compareAndSet(false, true)) {
            AppUtils.execute(new SendLocationTask(this, jsonObj));
            ++queuedCount;
        } else {
            ++skippedCount;
        }
        lastSendTime = System.currentTimeMillis();
    }

    /**
     * Builds and starts an upload at once, without checking the mode or the sending flag.
     */
    public void sendLocationUpdate(String reason) {
        JSONObject jsonObj = buildLocationMessage();
        AppUtils.execute(new SendLocationTask(this, jsonObj, reason, true));
    }

    public SendResultLog getStatsWindow() {
        return statsWindow;
    }

    public LocationStatistics getSourceWindow() {
        return sourceWindow;
    }

    public Long getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    public Long getLastFailedSubmissionTime() {
        return lastFailedSendTime;
    }

    public long getSuccessfulSubmissionCount() {
        return successfulSendCount;
    }

    public long getFailedSubmissionCount() {
        return failedSendCount;
    }

    public Long getLastFlushTime() {
        return lastFlushTime;
    }

    public Long getFusedSampleCount() {
        return fusedSampleCount;
    }

    public Long getIdleSampleCount() {
        return idleSampleCount;
    }

    public Long getLastEvaluateTime() {
        return lastEvaluateTime;
    }

    /**
     * On every non-OFF mode change, statistic windows start fresh, counters clear and enabled
     * flags are read from the system. Provider statuses stay -1 until a listener reports.
     */
    private void resetStats() {
        // Reset stats
        statsWindow = new SendResultLog(this, 30);
        sourceWindow = new LocationStatistics(this, 15);
        lastUpdateTimestamp = null;
        lastFlushTime = null;
        lastSendTime = null;
        previousLocation = null;
        sessionStart = null;
        lastEvaluateTime = null;

        queuedCount = 0;
        skippedCount = 0;
        fusedSampleCount = 0;
        idleSampleCount = 0;

        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        gpsStatus = -1;

        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        networkStatus = -1;

        sessionStart = System.currentTimeMillis();
    }

    @Override
    public void onStatusChanged(int status, boolean success) {
        updateTrackingMode();
    }
}
