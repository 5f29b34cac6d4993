/*
 * Shows a diagnostics screen for the logged-in driver: device, app, booking, network, location
 * tracking, traffic, push and memory figures, one text row per view id. A Handler-driven task
 * rebuilds every row through updateDebugInfo and reposts itself every five seconds while the
 * fragment is resumed; onPause stops it and refresh restarts it at once. Booking listeners
 * registered in initViews and removed in onDestroyView record recent booking events and call
 * refresh. The same values, held in a DebugInfoBuilder, can be copied to the clipboard or sent as
 * a plain-text email.
 */
package com.dorsavia.android.driver.fragment;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.domain.ApiHosts;
import com.dorsavia.android.driver.config.AppConfig;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.helper.LocationFix;
import com.dorsavia.android.driver.helper.LocationStatistics;
import com.dorsavia.android.driver.helper.LocationTrackingFusedHelper;
import com.dorsavia.android.driver.helper.ProviderSample;
import com.dorsavia.android.driver.helper.PusherClient;
import com.dorsavia.android.driver.helper.SendResult;
import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.async.ApiStatistics;
import com.dorsavia.android.driver.async.BookingStateListener;
import com.dorsavia.android.driver.async.BookingUpdateListener;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.util.PhaseNames;
import com.cylavik.util.AppUtils;
import com.cylavik.util.Toasts;

import java.util.ArrayList;
import java.util.Locale;

public final class DebuggerFragment extends BaseFragment implements View.OnClickListener {

    // Update trigger.
    protected Handler handler = new Handler();
    /**
     * Shared store for row values: updateDebugInfo fills it, and both the on-screen rows and the
     * copy and mail text are read from it.
     */
    protected DebugInfoBuilder debugInfo = new DebugInfoBuilder(this);

    /**
     * Source of the byte, request and push counters shown in the traffic and push rows.
     */
    protected ApiStatistics statsManager = ApiStatistics.getInstance(WebnetApplication.getAppContext());
    /**
     * Set by DebugBookingUpdateListener. Null shows as "---" in the booking rows.
     */
    protected BookingData lastInsertedBooking;
    protected BookingData lastUpdatedBooking;
    protected BookingData lastRemovedBooking;

    @Override
    protected int getLayoutResId() {
        return R.layout.debugger_fragment;
    }

    @Override
    protected void initViews(View view) {
        // All three buttons route to onClick, which dispatches on the view id.
        int[] btnIds = new int[] {
                R.id.button_refresh,
                R.id.button_copy,
                R.id.button_mail
        };
        for (int btnId : btnIds) {
            view.findViewById(btnId).setOnClickListener(this);
        }

        // Set up update listeners for currently running bookings.
        ActiveBookingManager.getInstance(WebnetApplication.getAppContext()).addActiveBookingListener(
                activeBookingListener);
        // Both listeners are added to the same manager instance; onDestroyView removes this exact
        // pair, so any listener added here must also be removed there.
        ActiveBookingManager.getInstance(WebnetApplication.getAppContext()).addBookingEventListener(
                bookingUpdateListener);
    }

    @Override
    public void onDestroyView() {
        // Remove the update listeners upon quitting.
        ActiveBookingManager.getInstance(WebnetApplication.getAppContext()).removeBookingEventListener(
                bookingUpdateListener);
        // Mirrors initViews: activeBookingListener is the BookingStateListener passed to the
        // active-booking calls.
        ActiveBookingManager.getInstance(WebnetApplication.getAppContext()).removeActiveBookingListener(
                activeBookingListener);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Handle all button clicks at once.
        switch (v.getId()) {
            case R.id.button_refresh:
                // Reposting the task runs an update right away and restarts the five-second cycle
                // from now.
                refresh();
                break;
            case R.id.button_copy: {
                // Copy debugger status to the Clipboard.
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The copied text comes from the values stored by the latest updateDebugInfo pass,
                // not from a fresh computation.
                clipboard.setText(debugInfo.toString());
                Toasts.showSuccess(R.string.debug_data_copied_to_clipboard);
                break;
            }
            case R.id.button_mail: {
                // Send debugger status by e-mail.
                // Populate an e-mail Intent and show an App Chooser.
                String[] receivers = new String[]{AppConfig.getSupportEmail()};
                // ACTION_SEND with the text/plain type offers apps that accept plain text, with
                // the support address prefilled as the recipient.
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("text/plain");
                email.putExtra(Intent.EXTRA_EMAIL, receivers);
                email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.debug_mail_subject));

                // Create the message.
                String message = debugInfo.toString();
                email.putExtra(Intent.EXTRA_TEXT, message);
                email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Any exception from starting the chooser is shown as an error toast instead of
                // propagating out of the click handler.
                try {
                    // the user can choose the e-mail client
                    startActivity(Intent
                            .createChooser(email, getString(R.string.appinfo_mail_chooser_title)));
                } catch (Exception ex) {
                    Toasts.showError(R.string.appinfo_mail_failed_to_launch_mail_app);
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming starts the periodic update immediately, so the values shown are replaced as
        // soon as the screen returns.
        refresh();
    }

    @Override
    public void onPause() {
        // Removing the pending task ends the self-reposting loop; without this the updates would
        // keep running while the fragment is paused.
        handler.removeCallbacks(refreshTask);
        super.onPause();
    }

    /**
     * Queue UI refresh.
     */
    protected void refresh() {
        // Removing before posting keeps at most one copy of the task queued; otherwise each
        // refresh call would start another self-reposting loop and multiply the update rate.
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    /**
     * Recursively hide any View with the specified tag.
     */
    private static void hideViewsWithTag(final ViewGroup container, final String tag) {
        // Recurses into each child group before checking that child's own tag, so matching views
        // at any depth become GONE; only a tag equal to the given string matches.
        for (int i = 0, l = container.getChildCount(); i < l; i++) {
            View child = container.getChildAt(i);
            if (child instanceof ViewGroup) {
                hideViewsWithTag((ViewGroup) child, tag);
            }
            Object tagObj = child.getTag();
            if(tagObj != null && tagObj.equals(tag))
                child.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps only the last six characters of the value when AppConfig.isRegistrationOpen() is set.
     */
    protected String shortenValue(String value) {
        // Null and values under six characters pass through unchanged. Example: a 10-character
        // value gives strip 4 and becomes an ellipsis followed by its last six characters.
        if(AppConfig.isRegistrationOpen() && value != null && value.length() >= 6) {
            int strip = (value.length() - 6);
            value = "…" + value.substring(strip < 0 ? 0 : strip, value.length());
        }
        return value;
    }

    /**
     * When no driver is logged in this does nothing and earlier rows stay as they were. Otherwise
     * it recomputes every row value into debugInfo, hides views tagged debug, and then passes each
     * ordered row id and its text to showRootMessage.
     */
    protected void updateDebugInfo() {

        // Driver profile data.
        if (DriverStateManager.getInstance(app).isLoggedIn()) {

            // Fetch user data and Location tracking helper.
            DriverProfileData driverProfile = DriverStateManager.getInstance(app).getDriverProfile();
            // The profile and the location helper are dereferenced below without null checks, so
            // both must be available whenever isLoggedIn is true.
            LocationTrackingFusedHelper locationHelper = WebnetApplication.getLocationHelper();

            // Last updated.
            debugInfo.put(R.id.debug_data_update, AppUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            // App data.
            debugInfo.put(R.id.debug_app_version_name, WebnetApplication.getVersionName());
            debugInfo.put(R.id.debug_app_version_code, WebnetApplication.getVersionCode());
            // Device info.
            debugInfo.put(R.id.device_platform, "Android " + Build.VERSION.RELEASE);
            debugInfo.put(R.id.device_manufacturer, Build.MANUFACTURER);
            debugInfo.put(R.id.device_model, Build.MODEL);

            // User data.
            debugInfo.put(R.id.driver_login, driverProfile.getName());
            debugInfo.put(R.id.driver_status, PhaseNames.getDriverStatusName(driverProfile.getStatus()));
            debugInfo.put(R.id.debug_api_url, ApiHosts.getApiHost());
            // The driver id and the access token go through shortenValue, so when registration is
            // open only their last six characters are shown.
            debugInfo.put(R.id.driver_pk, shortenValue(driverProfile.getPk()));
            debugInfo.put(R.id.access_token, shortenValue(driverProfile.getAccessToken()));

            // Active booking data.
            debugInfo.updateBookingRows(
                    ActiveBookingManager.getInstance(WebnetApplication.getAppContext()).getActiveBooking());
            // A booking that has not been seen yet shows three dashes, the same placeholder
            // updateBookingRows uses when there is no active booking.
            debugInfo.put(R.id.last_inserted_booking, lastInsertedBooking != null ? shortenValue(lastInsertedBooking.getBookingKey()) : "---");
            debugInfo.put(R.id.last_updated_booking, lastUpdatedBooking != null ? shortenValue(lastUpdatedBooking.getBookingKey()) : "---");
            debugInfo.put(R.id.last_removed_booking, lastRemovedBooking != null ? shortenValue(lastRemovedBooking.getBookingKey()) : "---");

            // Network data.
            debugInfo.put(R.id.network_is_connected, WebnetApplication.isConnected().toString());
            // getNetworkInfo is dereferenced here only when isConnected is true; when disconnected
            // the type row shows three dashes.
            debugInfo.put(R.id.network_type, WebnetApplication.isConnected() ? WebnetApplication.getNetworkInfo().getTypeName() : "---");
            String networkExtras = null;
            NetworkInfo netInfo = WebnetApplication.getNetworkInfo();
            // Extras are shown only when connected and not blank, so whitespace-only extras count
            // as absent and show three dashes.
            if(WebnetApplication.isConnected() && netInfo != null && netInfo.getExtraInfo() != null && netInfo.getExtraInfo().trim().length() > 0)
                networkExtras = netInfo.getExtraInfo();
            debugInfo.put(R.id.network_extras, networkExtras == null ? "---" : networkExtras);
            debugInfo.put(R.id.network_mobile_network_type, WebnetApplication.getNetworkType());

            // Pusher connection status.
            debugInfo.put(R.id.pusher_is_connected, PusherClient.getInstance(app).isConnected() ? "true" : "false");

            // Location tracking data.
            debugInfo.put(R.id.location_start, formatTime(locationHelper.getSessionStart()));
            debugInfo.put(R.id.location_update_frequency, driverProfile.getTrackingFrequency() + " secs");
            // Latest samples (status history).
            ArrayList<SendResult> latestSamples = locationHelper.getStatsWindow().getItems();
            // The window's running count sets where the grouping spaces fall, so groups of ten
            // follow the absolute sample number and not the position in the window.
            Long startSample = locationHelper.getStatsWindow().getCount();
            String latestSamplesStr = "";
            if(latestSamples.size() > 0) {
                for (int i = 0; i < latestSamples.size(); i++) {
                    SendResult sample = latestSamples.get(i);
                    // Each mark (a bullet for success, a dagger for failure) is prepended, so the
                    // newest sample ends up leftmost. Before the mark for an absolute index that
                    // is a multiple of ten, unless it is the last sample, a space is prepended.
                    // Example: count 8 with 4 samples puts a space at i=2, giving two marks, a
                    // space, then two marks.
                    if (((startSample +  i) % 10 == 0) && i != (latestSamples.size() - 1))
                        latestSamplesStr = " " + latestSamplesStr;
                    latestSamplesStr = (sample.getSuccess() ? "•" : "†") + latestSamplesStr;
                }
            } else {
                latestSamplesStr = "none";
            }
            debugInfo.put(R.id.location_history, latestSamplesStr);
            // Source history.
            LocationStatistics stats = locationHelper.getSourceWindow();
            ArrayList<ProviderSample> latestSourceSamples = stats.getHistory();
            Long startSampleSource = locationHelper.getSourceWindow().getTotal();
            StringBuffer latestSourceSamplesStr = new StringBuffer();
            if(latestSourceSamples.size() > 0) {
                for (int i = 0; i < latestSourceSamples.size(); i++) {
                    ProviderSample sample = latestSourceSamples.get(i);
                    // Providers map to one character: g for GPS, n for network, f for fused, an
                    // exclamation mark for a null provider and a question mark for any other.
                    String sampleStr = LocationManager.GPS_PROVIDER.equals(sample.getProvider()) ? "g" : LocationManager.NETWORK_PROVIDER.equals(sample.getProvider()) ? "n" : LocationManager.FUSED_PROVIDER.equals(sample.getProvider()) ? "f" : (sample.getProvider() == null ? "!" : "?");
                    // Same grouping rule as the status history, offset by the source window's
                    // total and built with insert at position zero.
                    if (((startSampleSource +  i) % 10 == 0) && i != (latestSourceSamples.size() - 1))
                        latestSourceSamplesStr.insert(0, " ");
                    latestSourceSamplesStr.insert(0, sampleStr);

                }
            } else {
                latestSourceSamplesStr.append("none");
            }
            debugInfo.put(R.id.location_source_history, latestSourceSamplesStr.toString());
            // Stats.
            Long totalSources = stats.getTotal();
            Long gpsSources = stats.getGpsCount();
            // Ratios use integer division on whole numbers, so they truncate and are zero when
            // there are no samples; for example 2 GPS out of 3 in total gives 66.
            Long gpsSourceRatio = totalSources > 0 ? 100 * gpsSources / totalSources : 0;
            Long fusedSources = stats.getFusedCount();
            Long fusedSourceRatio = totalSources > 0 ? 100 * fusedSources / totalSources : 0;
            String sourceStats = "G: " + gpsSources + " (" + gpsSourceRatio + "%), F: " + fusedSources + " (" + fusedSourceRatio + "), N: " + stats.getNetworkCount();
            debugInfo.put(R.id.location_source_history_stats, sourceStats);
            // Each time row shows the clock time with its age, or three dashes when the helper has
            // no time for it.
            debugInfo.put(R.id.location_last_location_update, formatTime(locationHelper.getLastEvaluateTime()));
            debugInfo.put(R.id.location_last_successful_submission, formatTime(locationHelper.getLastUpdateTimestamp()));
            debugInfo.put(R.id.location_last_failed_submission, formatTime(locationHelper.getLastFailedSubmissionTime()));

            debugInfo.put(R.id.location_gps_provider_status, locationHelper.isGpsEnabled() + " / " + locationHelper.getGpsStatusText());
            LocationFix locationMaxGps = locationHelper.getGpsLocation();
            debugInfo.put(R.id.location_gps_location_coords, formatLocationInfo(locationMaxGps));
            // Boxed so that a provider without a location gives null, which timeAgo shows as three
            // dashes.
            Long gpsFixTime = locationMaxGps.getLocation() != null ? locationMaxGps.getLocation().getTime() : null;
            // The retrieved stamp uses the LocationFix's own time, while the age row uses the
            // wrapped Location's time, so the two rows can differ.
            debugInfo.put(R.id.location_gps_location_retrieved_stamp,formatTime(locationMaxGps.getTime()));
            debugInfo.put(R.id.location_gps_location_age, timeAgo(gpsFixTime));
            debugInfo.put(R.id.location_gps_location_accuracy, locationMaxGps.getLocation() != null ? locationMaxGps.getLocation().getAccuracy() + " meters" : "---");

            debugInfo.put(R.id.location_net_provider_status, locationHelper.isNetworkEnabled() + " / " + locationHelper.getNetworkStatusText());
            LocationFix locationMaxNet = locationHelper.getNetworkLocation();
            debugInfo.put(R.id.location_net_location_coords, formatLocationInfo(locationMaxNet));
            Long netFixTime = locationMaxNet.getLocation() != null ? locationMaxNet.getLocation().getTime() : null;
            debugInfo.put(R.id.location_net_location_retrieved_stamp,formatTime(locationMaxNet.getTime()));
            debugInfo.put(R.id.location_net_location_age, timeAgo(netFixTime));
            debugInfo.put(R.id.location_net_location_accuracy, locationMaxNet.getLocation() != null ? locationMaxNet.getLocation().getAccuracy() + " meters" : "---");

            // The fused provider reads as enabled whenever GPS or network is enabled.
            debugInfo.put(R.id.location_fused_provider_status, (!locationHelper.isGpsEnabled() && !locationHelper.isNetworkEnabled()) ? "false" : "true");
            LocationFix locationMaxFused = locationHelper.getFusedLocation();
            debugInfo.put(R.id.location_fused_location_coords, formatLocationInfo(locationMaxFused));
            Long fusedFixTime = locationMaxFused.getLocation() != null ? locationMaxFused.getLocation().getTime() : null;
            debugInfo.put(R.id.location_fused_location_retrieved_stamp,formatTime(locationMaxFused.getTime()));
            debugInfo.put(R.id.location_fused_location_age, timeAgo(fusedFixTime));
            debugInfo.put(R.id.location_fused_location_accuracy, locationMaxFused.getLocation() != null ? locationMaxFused.getLocation().getAccuracy() + " meters" : "---");

            // Unlike the per-provider fixes, the overall fix may be null and is checked before
            // each use.
            LocationFix locationMax = locationHelper.getLocationFix();
            debugInfo.put(R.id.location_coords, formatLocationInfo(locationMax));
            Location locationInfo = (locationMax != null && locationMax.hasLocation()) ? locationMax.getLocation() : null;
            debugInfo.put(R.id.location_coords_stamp, locationInfo != null ? formatTime(locationInfo.getTime()).toString() : "---");
            debugInfo.put(R.id.location_coords_accuracy, locationInfo != null ? locationInfo.getAccuracy() + " meters" : "---");
            debugInfo.put(R.id.location_source, locationMax != null ? locationMax.getProvider() : "---");
            Long totalSubmissionAttempts = locationHelper.getSuccessfulSubmissionCount() + locationHelper.getFailedSubmissionCount();
            // Share of successful submissions, truncated; for example 9 OK and 1 failed give 90,
            // and no attempts give 0.
            Long submissionRatio = totalSubmissionAttempts > 0 ? 100 * locationHelper.getSuccessfulSubmissionCount() / totalSubmissionAttempts : 0;
            String locationTotals = "OK: " + locationHelper.getSuccessfulSubmissionCount() + " (" + submissionRatio + "%)"
                    + ", Fail: " + locationHelper.getFailedSubmissionCount();
            debugInfo.put(R.id.location_totals, locationTotals);

            // Location request attempt statistics.
            Long totalQueuedAttempts = locationHelper.getQueuedCount() + locationHelper.getSkippedCount();
            // The percentage shown is the skipped share of queued plus skipped attempts; for
            // example 3 queued and 1 skipped give 25.
            Long queuedSubmissionRatio = totalQueuedAttempts > 0 ? 100 * locationHelper.getSkippedCount() / totalQueuedAttempts : 0;
            String locationAttemptTotals = "OK: " + locationHelper.getQueuedCount()
                    + ", Skip: " + locationHelper.getSkippedCount() + " (" + queuedSubmissionRatio + "%)";
            debugInfo.put(R.id.traffic_request_attempt_count, locationAttemptTotals);
            debugInfo.put(R.id.traffic_request_attempt_last, formatTime(locationHelper.getLastSendTime()));

            // Traffic statistics.
            debugInfo.put(R.id.traffic_received, formatMegabytes(statsManager.getBytesIn()));
            debugInfo.put(R.id.traffic_sent, formatMegabytes(statsManager.getBytesOut()));
            // The total is bytes out plus bytes in, shown both as raw bytes and as megabytes.
            debugInfo.put(R.id.traffic_total, formatMegabytes(statsManager.getBytesOut() + statsManager.getBytesIn()));
            // Request Attempts.
            String requestCounts = statsManager.getRequestCount() + " / " + statsManager.getSuccessfulRequestCount() + " / " + statsManager.getFailedRequestCount();
            // Shown as total, successful and failed request counts, separated by slashes.
            debugInfo.put(R.id.traffic_request_count, requestCounts);

            // Push stats.
            String pusherSummary = statsManager.getPusherCount() + ": " + formatMegabytes(statsManager.getPusherTotal());
            debugInfo.put(R.id.push_pusher_count, pusherSummary);
            String gcmSummary = statsManager.getGcmCount() + ": " + formatMegabytes(statsManager.getGcmTotal());
            debugInfo.put(R.id.push_gcm_count, gcmSummary);
            // Push statuses.
            debugInfo.put(R.id.push_type_new_booking, pushCountsSummary("booking"));
            // Each push-type row is built by pushCountsSummary from the gcm and pusher counters
            // stored under that type string.
            debugInfo.put(R.id.push_type_cancelled_booking, pushCountsSummary("cancelled-booking"));
            debugInfo.put(R.id.push_type_update_booking, pushCountsSummary("updated-booking"));
            debugInfo.put(R.id.push_type_new_message, pushCountsSummary("message"));
            debugInfo.put(R.id.push_type_ping, pushCountsSummary("ping"));
            debugInfo.put(R.id.push_type_update_driver_settings, pushCountsSummary("update-driver-settings"));
            debugInfo.put(R.id.push_type_location_request, pushCountsSummary("location-request"));
            // Memory stats.
            debugInfo.put(R.id.mem_vm_heap_size, formatKilobytes(Runtime.getRuntime().totalMemory()));
            debugInfo.put(R.id.mem_vm_heap_size_max, formatKilobytes(Runtime.getRuntime().maxMemory()));
            debugInfo.put(R.id.mem_native_heap_allocated, formatKilobytes(Debug.getNativeHeapAllocatedSize()));
            debugInfo.put(R.id.mem_native_heap_size, formatKilobytes(Debug.getNativeHeapSize()));

            // Purge excluded rows.
            hideViewsWithTag((ViewGroup) getView(), "debug");
            // Update rows.
            for (int debugRowId : debugRowIds) {
                // Screen text is set only after every value has been stored, so all rows show the
                // same pass. An id listed twice in debugRowIds, such as the GPS provider status,
                // is shown and exported twice.
                showRootMessage(debugRowId, debugInfo.get(debugRowId));
            }
        } // Driver logged-on.
    }

    /**
     * Builds "gcm count / pusher count / latest time" for one push type. The time is prefixed G or
     * P for whichever channel called more recently; on a tie the pusher time is used, and if
     * neither channel has a call the time is three dashes.
     */
    protected String pushCountsSummary(String pushType) {
        long gcmCount = statsManager.getCallCount("gcm", pushType);
        long pusherCount = statsManager.getCallCount("pusher", pushType);
        Long gcmLast = statsManager.getLastCallTime("gcm", pushType);
        Long pusherLast = statsManager.getLastCallTime("pusher", pushType);
        String lastTime = "---";
        if(gcmLast != null || pusherLast != null) {
            if(gcmLast != null && pusherLast != null) {
                lastTime = gcmLast > pusherLast ? "G: " + formatTimeWithPattern(gcmLast, "HH:mm") : "P: " + formatTimeWithPattern(pusherLast, "HH:mm");
            } else {
                if(gcmLast != null) {
                    lastTime = "G: " + formatTimeWithPattern(gcmLast, "HH:mm");
                } else {
                    lastTime = "P: " + formatTimeWithPattern(pusherLast, "HH:mm");
                }
            }
        }
        return gcmCount + " / "
                + pusherCount + " / "
                + lastTime;
    }


    protected String formatKilobytes(long bytes) {
        // Float division with two decimals in the US locale, so the decimal mark is always a dot;
        // for example 1536 bytes gives 1.50KB.
        return String.format(Locale.US, "%.02fKB", (float) bytes / 1024);
    }

    protected String formatMegabytes(long bytes) {
        // 1048576 is 1024 squared; for example 2097152 bytes gives "2097152 bytes, 2.00MB".
        return String.format(Locale.US, "%s bytes, %.02fMB", bytes, (float) bytes / 1048576);
    }

    protected String formatLocationInfo(LocationFix mLocationInfo) {
        return formatCoords(mLocationInfo != null ? mLocationInfo.getLocation() : null);
    }

    protected String formatCoords(Location location) {
        // Latitude and longitude to six decimal places; a null fix or location shows three dashes.
        return location != null ? String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude()): "---";
    }

    protected String formatTime(Long timestamp) {
        return formatTimeWithPattern(timestamp, "HH:mm:ss");
    }

    protected String formatTimeWithPattern(Long timestamp, String patern) {
        // A null timestamp gives three dashes; otherwise the formatted time is followed by its age
        // in parentheses.
        return timestamp != null ? AppUtils.formatDate(timestamp, patern) + " (" + timeAgo(timestamp) + ")" : "---";
    }

    protected String timeAgo(Long timestamp) {
        String update = "---";
        if(timestamp != null) {
            update = "";
            // The absolute difference is used, so a future timestamp also reads as "ago". Under
            // one minute the age is in whole seconds, for example 42500 ms gives 42s. From one
            // minute on, it is the text formatDuration returns for the timestamp, minus its first
            // character.
            Long diff = Math.abs(timestamp - System.currentTimeMillis());
            if (diff >= 60 * 1000) {
                update += AppUtils.formatDuration(timestamp).substring(1);
            } else {
                update = (diff / 1000) + "s";
            }
            update += " ago";
        }
        return update;
    }

    /**
     * One instance per fragment, so the removeCallbacks calls in refresh and onPause find the same
     * object that was posted.
     */
    protected Runnable refreshTask = new DebugRefreshTask(this);

    /**
     * Rows kept apart from the ordered debugger rows.
     */
    protected int[] extraRowIds = new int[]{
            R.id.debug_api_url,
    };

    /**
     * Debugger rows to display, and as ordered.
     */
    protected int[] debugRowIds = new int[]{
            // User info.
            R.id.driver_pk,
            R.id.access_token,

            // Active booking info.
            R.id.active_booking_pk,
            R.id.active_booking_key,
            R.id.active_booking_phase,
            R.id.last_inserted_booking,
            R.id.last_updated_booking,
            R.id.last_removed_booking,

            // App/device info.
            R.id.debug_data_update,
            R.id.debug_app_version_name,
            R.id.debug_app_version_code,
            -1, // Separator
            R.id.driver_login,
            R.id.driver_status,
            -1, // Separator
            R.id.network_is_connected,
            R.id.network_type,
            R.id.network_extras,
            R.id.network_mobile_network_type,
            -1, // Separator
            R.id.location_update_frequency,
            R.id.location_history,
            R.id.location_last_location_update,
            R.id.location_last_successful_submission,
            R.id.location_last_failed_submission,
            R.id.location_coords,
            R.id.location_totals,
            R.id.location_start,
            R.id.location_gps_provider_status,
            R.id.location_net_provider_status,
            R.id.location_source_history,
            R.id.location_source,
            R.id.location_source_history_stats,
            R.id.location_coords_stamp,
            R.id.location_coords_accuracy,

            -1, // Separator
            R.id.location_gps_provider_status,
            R.id.location_gps_location_coords,
            R.id.location_gps_location_age,
            R.id.location_gps_location_accuracy,
            R.id.location_gps_location_retrieved_stamp,

            -1, // Separator
            R.id.location_net_provider_status,
            R.id.location_net_location_coords,
            R.id.location_net_location_age,
            R.id.location_net_location_accuracy,
            R.id.location_net_location_retrieved_stamp,

            -1, // Separator
            R.id.location_fused_provider_status,
            R.id.location_fused_location_coords,
            R.id.location_fused_location_age,
            R.id.location_fused_location_accuracy,
            R.id.location_fused_location_retrieved_stamp,

            -1, // Separator
            R.id.traffic_received,
            R.id.traffic_sent,
            R.id.traffic_total,
            R.id.traffic_request_count,            // Updated by updateDebugInfo().
            R.id.traffic_request_attempt_last,     // Updated by updateDebugInfo().
            R.id.traffic_request_attempt_count,    // Updated by updateDebugInfo().

            -1, // Separator
            R.id.push_pusher_count,
            R.id.push_gcm_count,
            R.id.push_type_new_booking,
            R.id.push_type_cancelled_booking,
            R.id.push_type_update_booking,
            R.id.push_type_new_message,
            R.id.push_type_ping,
            R.id.push_type_update_driver_settings,
            R.id.push_type_location_request,

            -1, // Separator
            R.id.pusher_is_connected,

            -1, // Separator
            R.id.mem_vm_heap_size,
            R.id.mem_vm_heap_size_max,
            R.id.mem_native_heap_allocated,
            R.id.mem_native_heap_size,

            -1, // Separator
            R.id.device_platform,
            R.id.device_manufacturer,
            R.id.device_model,
    };

    /**
     * Kept in fields so that the exact instances added in initViews can be removed in
     * onDestroyView.
     */
    protected BookingStateListener activeBookingListener = new DebugActiveBookingListener(this);
    protected BookingUpdateListener bookingUpdateListener = new DebugBookingUpdateListener(this);
}
