package com.dorsavia.android.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import helpers.AlertHelper;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.async.BookingUpdateListener;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.async.OfficeManager;
import com.dorsavia.android.driver.callbacks.BookingActionListener;
import com.dorsavia.android.driver.callbacks.BookingCallbacks;
import com.dorsavia.android.driver.callbacks.DriverStatusBarListener;
import com.dorsavia.android.driver.callbacks.DriverStatusListener;
import com.dorsavia.android.driver.callbacks.MapActionListener;
import com.dorsavia.android.driver.callbacks.OfficeMenuListener;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.event.OfficeUpdatedEvent;
import com.dorsavia.android.driver.fragment.BookingListContainerFragment;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.cylavik.util.ActivityLauncher;
import com.cylavik.util.Logger;
import com.cylavik.util.Toasts;

/**
 * Main driver screen: map, sliding menus, booking-managing panel and driver status menu. Listeners
 * are attached to the managers on every resume and detached only in onDestroy, so they stay
 * attached while the activity is paused.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, BookingActionListener, DriverStatusBarListener, OfficeMenuListener, MapActionListener {

    /**
     * Android handler to enqueue actions.
     */
    protected Handler handler = new Handler();

    /**
     * Set once the office updated dialog has been shown.
     */
    boolean officeDialogShown = false;

    /**
     * Flipped when user choses one of driver statuses.
     */
    boolean statusUpdatePending = false;

    /**
     * Holds pending booking after office settings updated.
     */
    private BookingData pendingBooking = null;

    /**
     * Holds pending office id.
     */
    private String pendingOfficeId = null;

    /**
     * Left/Right menu.
     */
    protected SlidingMenu slidingMenu;

    /**
     * Access to active booking data.
     */
    protected ActiveBookingManager bookingManager;

    /**
     * Driver status manager.
     */
    protected DriverStateManager driverStatusManager;

    /**
     * Network connectivity receiver matcher.
     */
    protected IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    /**
     * Network connectivity.
     */
    protected static Boolean networkAvailable = true;

    /**
     * True while a MainActivity is resumed.
     */
    protected static boolean visible = false;

    /**
     * Connectivity receiver handler.
     */
    protected BroadcastReceiver connectivityReceiver = new ConnectivityChangeReceiver(this);

    /**
     * Map tracking mode. Tracking mode changes to false when user touches the map.
     */
    protected Boolean trackingEnabled = true;

    /**
     * Runnable that resets map tracking.
     */
    protected Runnable resetTrackingRunnable = new ResetTrackingRunnable(this);

    /**
     * Driver status listener.
     */
    protected DriverStatusListener driverStatusListener = new MainRequestResultListener(this);

    /**
     * Additional state text.
     */
    protected String stateText = null;

    /**
     * Additional state flag.
     */
    protected Boolean stateFlag = false;

    /**
     * Active booking listener.
     */
    protected com.dorsavia.android.driver.async.BookingStateListener bookingListener = new MainBookingListener(this);

    /**
     * Booking event listener.
     */
    private BookingUpdateListener bookingUpdateListener = new MainBookingUpdateListener(this);

    /**
     * Additional pending flag.
     */
    boolean pendingFlag = false;

    /**
     * Set while the GPS alert posted on resume is up; its buttons clear it.
     */
    boolean gpsDialogShown = false;

    // ============================================================================================
    // Activity lifecycle callbacks.
    // ============================================================================================

    /**
     * The Activity is first initialized.
     *
     * @param savedInstanceState last remembered instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView and the SlidingMenu setup below.
        super.onCreate(savedInstanceState);

        // Initialize access to the actual booking object.
        bookingManager = ActiveBookingManager.getInstance(WebnetApplication.getInstance());
        // Both managers are fetched with the application object rather than this activity; the
        // fields are cleared in onDestroy after the listeners are detached.
        driverStatusManager = DriverStateManager.getInstance(WebnetApplication.getInstance());

        // Restore pending status update flag.
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState. Only true is ever stored
            // there, so a missing key means no update was pending.
            statusUpdatePending = savedInstanceState.getBoolean("driver_status_update_pending", false);
        }

        // Phones get both side menus; tablets are forced to landscape, get only the left menu and
        // show the booking list in a fixed pane.
        if (!WebnetApplication.isTablet()) {

            // Set the view
            setContentView(R.layout.main_activity);

            // Prepare slide menu behavior
            slidingMenu = new SlidingMenu(this);
            // LEFT_RIGHT enables both menus; the secondary menu set below is the right-hand one.
            slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
            slidingMenu.setFadeDegree(0.35f);
            // The behind offset equals the drag handle width, so that strip of content stays
            // visible while a menu is open.
            slidingMenu.setBehindOffset(getResources().getDimensionPixelSize(R.dimen.mainViewDragHandleWidth));
            // Runs after setContentView so the menu wraps the layout that was just set.
            slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
            slidingMenu.setMenu(R.layout.main_activity_slide_menu_left);
            slidingMenu.setSecondaryMenu(R.layout.main_activity_slide_menu_right);

        } else {

            // Set landscape mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // Set the view
            setContentView(R.layout.main_activity_tablet);

            // Prepare slide menu mode
            slidingMenu = new SlidingMenu(this);
            slidingMenu.setMode(SlidingMenu.LEFT);
            slidingMenu.setFadeDegree(0.35f);
            slidingMenu.setBehindOffset(getResources().getDimensionPixelSize(R.dimen.mainViewDragHandleWidth));
            // Tablets also fix the menu width; phones rely on the offset alone.
            slidingMenu.setBehindWidth(getResources().getDimensionPixelSize(R.dimen.mainViewMenuWidthTablet));
            slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

            // Slide menu view
            slidingMenu.setMenu(R.layout.main_activity_slide_menu_left);

            // Show booking list fragment.
            replaceFragment(new BookingListContainerFragment(), false, R.id.booking_list_fragment, "booking_list_fragment");
        }

        // Set button listeners
        for (int key : new int[]{
                // Drag handles.
                R.id.left_menu_drag_handle,
                R.id.right_menu_drag_handle,
                R.id.left_menu_drag_handle_bar,
                R.id.right_menu_drag_handle_bar,
                R.id.bottom_drag_handle,
                R.id.bottom_drag_handle_bar,
                // Actions.
                R.id.button_driver_active,
                R.id.button_driver_end_of_shift,
                R.id.button_driver_flag_down,
                R.id.button_driver_on_a_break,
                R.id.driver_status_menu,
                // Booking.
                R.id.active_booking_indicator,
                // Map actions.
                R.id.button_map_tracking_mode,
                R.id.button_map_show_pickup,
                R.id.button_map_show_dropoff,
                R.id.button_map_show_route,
                R.id.button_map_show_route_to_pickup
        }) {
            // An id may be absent from the layout in use, so missing views are skipped instead of
            // failing.
            View v = findViewById(key);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }

        // Hide booking manager display when there is no active booking.
        if (!bookingManager.hasActiveBooking()) {
            // Also sets the active booking indicator from the current booking state.
            hideBookingManaging();
        }

        // Enforce initial state.
        registerNetworkReceiver();

        // Hide driver status menu by default.
        hideDriverStatusMenu();
    }

    /**
     * Activity becomes visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        visible = true;

        // If user is no longer logged in, lead him to the login screen.
        if (!driverStatusManager.isLoggedIn()) {
            // A logged-out driver is sent to AccountsActivity. No listeners are attached in this
            // branch, so onDestroy removes listeners that were never added.
            ActivityLauncher.start(this, AccountsActivity.class);
            this.finish();
        } else {
            // Resume pending status update.
            if (statusUpdatePending) {
                // Resumes a status change that was in progress before the activity was recreated;
                // the flag is restored in onCreate.
                lockUiWithDefaultDelay();
            }

            // Begin monitoring driver status.
            driverStatusManager.addStatusListener(driverStatusListener);

            // Let booking manager know we're interested in booking statuses.
            bookingManager.addActiveBookingListener(bookingListener, 1);
            // Added on every resume and not removed in onPause; removal happens only in onDestroy.
            bookingManager.addBookingEventListener(bookingUpdateListener);

            // If GPS is off and there is no alert displayed.
            if (!AlertHelper.isGpsEnabled(this) && !AlertHelper.isAlertVisible(this)) {
                // The GPS error dialog is posted only when no other alert is showing, so two
                // alerts never appear at once.
                postGpsErrorDialog();
            }

            // The version check runs on every resume, not only on first start.
            checkAppVersion();
        }
    }

    /**
     * Activity loses focus.
     */
    @Override
    public void onPause() {
        // A GarbageCollectTask runs on every pause, before the standard pause handling.
        new GarbageCollectTask(this).execute(null, null, null);
        visible = false;
        // standard actions
        super.onPause();
    }

    /**
     * @return true while a MainActivity is resumed
     */
    public static boolean isVisible() {
        return visible;
    }

    /**
     * Some state has to be preserved (pending driver status update flag)
     *
     * @param outState bundle to be saved
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.logDebug("");
        if (statusUpdatePending) {
            // Only true is written; on restore, a missing key reads as false.
            outState.putBoolean("driver_status_update_pending", true);
        }
    }

    /**
     * Activity destruction.
     */
    @Override
    public void onDestroy() {
        // Listeners are detached before the manager fields are cleared below; the managers would
        // otherwise keep references to them.
        if (bookingManager != null) {
            bookingManager.removeActiveBookingListener(bookingListener);
            bookingManager.removeBookingEventListener(bookingUpdateListener);
        }
        if (driverStatusManager != null) {
            driverStatusManager.removeStatusListener(driverStatusListener);
        }
        // Pairs with the registerReceiver call in registerNetworkReceiver(), which runs once from onCreate.
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        unregisterNetworkReceiver();
        super.onDestroy();

        // release resources
        bookingListener = null;
        bookingUpdateListener = null;
        bookingManager = null;
        driverStatusManager = null;
        connectivityReceiver = null;
    }

    /**
     * Callback when fired activities return home.
     *
     * @param requestCode code used when activity is fired
     * @param resultCode  what was the result
     * @param data        what was the data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Consumed only for request code 5, cancelled, with the office_settings_missing error.
        // Every other result goes to the parent.
        boolean consumed = false;

        // Check against booking details returned with an error.
        if (requestCode == 5) {
            if (resultCode == RESULT_CANCELED) {
                Logger.logDebug(" = = = H I I O  H O I I ! ! = = =");

                // Booking details with error indicator.
                if (data != null && data.hasExtra("error")) {
                    if ("office_settings_missing".equals(data.getStringExtra("error"))) {
                        consumed = true;

                        // Look up the booking and request its office settings.
                        String bookingId = data.getStringExtra("booking_id");
                        if (!TextUtils.isEmpty(bookingId)) {
                            // Looks the booking up in local storage by driver id and booking id.
                            // An empty id leaves pendingBooking as it was.
                            pendingBooking = BookingData.findBookingByKey(
                                    DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverId(),
                                    bookingId
                            );
                        }

                        // Log error in case booking is missing.
                        if (pendingBooking == null) {
                            // Logged only; nothing is retried.
                            Logger.logError("booking lost from the db, shall not");
                        } else {

                            // Update office settings.
                            pendingOfficeId = pendingBooking.getOfficePk();
                            if (!TextUtils.isEmpty(pendingOfficeId)) {
                                DriverProfileData profileData = DriverStateManager
                                        .getInstance(WebnetApplication.getInstance()).getDriverProfile();
                                OfficeManager.getInstance(WebnetApplication.getInstance())
                                        .refreshOfficeSettings(profileData, pendingOfficeId, true);

                            } else {
                                // Without an office id there is nothing to refresh.
                                // pendingOfficeId stays empty, so the next office event takes the
                                // dialog branch.
                                pendingBooking = null;
                            }
                        }
                    }
                }
            }
        }

        // In case there was no way to consume what
        // happened here, pass the lot back to parent.
        if (!consumed) {
            // Forwards any result not handled above.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Notifies the application about the resumed activity.
     */
    private void checkAppVersion() {
        WebnetApplication.getInstance().checkAppVersion(this);
    }

    // ============================================================================================
    // Event bus callbacks.
    // ============================================================================================

    /**
     * Called when main thread-based event
     * is received by the event bus.
     *
     * @param event office updated event.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(OfficeUpdatedEvent event) {
        // Called reflectively by the event bus, which matches on this method name; hence the
        // unused warning is suppressed. Renaming the method stops delivery.
        Logger.logDebug("Received new/updated office settings.");

        // In case office settings were requested for a pending booking.
        if (!TextUtils.isEmpty(pendingOfficeId) && pendingBooking != null) {
            // The first event after a pending-booking refresh only clears the pending pair. No
            // dialog is shown then, even if the event carries an updated office.
            pendingBooking = null;
            pendingOfficeId = null;
        } else {
            // In case office dialog was not already shown.
            if (event.hasUpdatedOffice() && !officeDialogShown) {
                // Set before the dialog is created, so events arriving while it is open do not
                // open a second one.
                officeDialogShown = true;

                // Dialog button listener.
                OfficeUpdatedDismissListener onClickListener = new OfficeUpdatedDismissListener(this);

                // Construct description.
                String officeName = event.getUpdatedOffice().getName();
                if (TextUtils.isEmpty(officeName)) {
                    // Placeholder used when the office has no name.
                    officeName = "???";
                }
                // Dialog id 0 identifies this dialog to the dialog callbacks.
                createDialog(Integer.valueOf(0),
                        getString(R.string.generic_dialog_attention_title),
                        String.format(getString(R.string.office_updated_fmt), officeName),
                        getString(R.string.dialog_button_ok),
                        onClickListener
                );
            }
        }
    }

    // ============================================================================================
    // Local callback methods and helpers.
    // ============================================================================================

    /**
     * Registers the connectivity receiver and updates the network state.
     */
    protected void registerNetworkReceiver() {
        // Check network connectivity
        registerReceiver(connectivityReceiver, connectivityFilter);
        // getActiveNetworkInfo returns null when there is no default network; that case is treated
        // as offline.
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo != null) {
            // networkAvailable is static, so all instances of this activity share it.
            networkAvailable = networkInfo.isConnected();
        } else {
            networkAvailable = false;
        }

        // Update network error icon based on connectivity status.
        updateNetworkErrorIcon();
    }

    /**
     * Unregister connectivity listener.
     */
    protected void unregisterNetworkReceiver() {
        unregisterReceiver(connectivityReceiver);
    }


    /**
     * Update display of the network error icon.
     */
    protected void updateNetworkErrorIcon() {
        // No null check: icon_network_error must exist in both the phone and tablet layouts.
        View v = findViewById(R.id.icon_network_error);
        if (networkAvailable) {
            v.setVisibility(View.GONE);
            v.clearAnimation();
        } else {
            v.setVisibility(View.VISIBLE);
            // Blinks while offline; the animation is cleared when connectivity returns.
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink));
        }
    }

    /**
     * Update map controls state.
     */
    protected void updateMapControls() {

        // Does nothing without a map fragment. The fragment must implement BookingCallbacks, or
        // the cast fails.
        BookingCallbacks fmap = ((BookingCallbacks) getSupportFragmentManager().findFragmentById(R.id.main_map_fragment));
        if (fmap != null) {

            // Handles state controls.
            BookingData bk = fmap.getBooking();
            if (bk != null) {
                bk = bookingManager.getActiveBooking();
            }

            // Handle buttons visibility
            if (bk != null) {
                // Pickup buttons need only a booking. Dropoff and full-route buttons also need a
                // dropoff location.
                setViewVisibility(R.id.button_map_show_pickup, View.VISIBLE);
                setViewVisibility(R.id.button_map_show_route_to_pickup, View.VISIBLE);
                if (bk.getDropoffLocation() != null) {
                    setViewVisibility(R.id.button_map_show_dropoff, View.VISIBLE);
                    setViewVisibility(R.id.button_map_show_route, View.VISIBLE);
                } else {
                    setViewVisibility(R.id.button_map_show_dropoff, View.GONE);
                    setViewVisibility(R.id.button_map_show_route, View.GONE);
                }

            } else {
                setViewVisibility(R.id.button_map_show_pickup, View.GONE);
                setViewVisibility(R.id.button_map_show_dropoff, View.GONE);
                setViewVisibility(R.id.button_map_show_route, View.GONE);
                setViewVisibility(R.id.button_map_show_route_to_pickup, View.GONE);
            }

            // Set maps mode button icon.
            ImageButton ib = (ImageButton) findViewById(R.id.button_map_tracking_mode);
            ib.setImageResource(trackingEnabled ? R.drawable.ic_location_track_on : R.drawable.ic_location_track_off);
        }
    }

    /**
     * Reverses toggle mode.
     */
    protected void toggleTrackingMode() {
        if (trackingEnabled) {
            stopTracking();
        } else {
            startTracking();
        }
    }

    /**
     * Stop tracking.
     */
    protected void stopTracking() {
        // The guard makes repeated calls no-ops. The flag is cleared even when no map fragment
        // exists.
        if (trackingEnabled) {
            trackingEnabled = false;

            BookingCallbacks fmap = ((BookingCallbacks) getSupportFragmentManager().findFragmentById(R.id.main_map_fragment));
            if (fmap != null) {
                fmap.stopFollowing();
                updateMapControls();
            }
        }
    }

    /**
     * Begin tracking
     */
    protected void startTracking() {
        if (!trackingEnabled) {

            BookingCallbacks fmap = ((BookingCallbacks) getSupportFragmentManager().findFragmentById(R.id.main_map_fragment));
            if (fmap != null) {
                // Unlike stopTracking, the flag turns on only when the map fragment exists, so
                // without a map, tracking stays off.
                trackingEnabled = true;
                fmap.startFollowing();
                updateMapControls();
            }
        }
    }

    // ============================================================================================
    // Map action listener callbacks.
    // ============================================================================================

    @Override
    public void onMapMovedByUser() {
        // Touching the map pauses tracking for 30 * 1000 = 30000 ms. Removing the pending runnable
        // first keeps only one reset queued, so each touch restarts the 30-second window.
        trackingEnabled = false;
        updateMapControls();
        handler.removeCallbacks(resetTrackingRunnable);
        handler.postDelayed(resetTrackingRunnable, 30 * 1000);
    }

    // ============================================================================================
    // On click callbacks.
    // ============================================================================================

    /**
     * Handle common on-click events.
     *
     * @param view source view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Drag handles.
            case R.id.left_menu_drag_handle:
            case R.id.left_menu_drag_handle_bar:
                slidingMenu.showMenu();
                break;

            case R.id.right_menu_drag_handle:
            case R.id.right_menu_drag_handle_bar:
                slidingMenu.showSecondaryMenu();
                break;

            case R.id.bottom_drag_handle:
            case R.id.bottom_drag_handle_bar:
                toggleBookingManaging();
                break;

            /* Map control actions */

            case R.id.button_map_tracking_mode:
                toggleTrackingMode();
                break;

            case R.id.button_map_show_pickup:
                // The map focus buttons act only while a booking is active; otherwise a toast is
                // shown.
                if (bookingManager.hasActiveBooking()) {
                    hideBookingManaging();
                    stopTracking();
                    BookingCallbacks b = (BookingCallbacks) getSupportFragmentManager().findFragmentById(R.id.main_map_fragment);
                    b.showPickup(false);
                } else {
                    Toasts.showErrorText("No active booking running");
                }
                break;

            case R.id.button_map_show_route:
                if (bookingManager.hasActiveBooking()) {
                    hideBookingManaging();
                    stopTracking();
                    BookingCallbacks b = (BookingCallbacks) getSupportFragmentManager().findFragmentById(R.id.main_map_fragment);
                    b.showRoute(false);
                } else {
                    Toasts.showErrorText("No active booking running");
                }
                break;

            case R.id.button_map_show_route_to_pickup:
                if (bookingManager.hasActiveBooking()) {
                    hideBookingManaging();
                    stopTracking();
                    BookingCallbacks b = (BookingCallbacks) getSupportFragmentManager().findFragmentById(R.id.main_map_fragment);
                    b.showRouteToPickup();
                } else {
                    Toasts.showErrorText("No active booking running");
                }
                break;

            case R.id.button_map_show_dropoff:
                if (bookingManager.hasActiveBooking()) {
                    BookingData b = bookingManager.getActiveBooking();
                    // With no dropoff location, this does nothing and shows no toast.
                    if (b.getDropoffLocation() != null) {
                        hideBookingManaging();
                        stopTracking();
                        BookingCallbacks m = (BookingCallbacks) getSupportFragmentManager().findFragmentById(R.id.main_map_fragment);
                        m.showDropoff(false);
                    }
                } else {
                    Toasts.showErrorText("No active booking running");
                }
                break;


            // Driver status drop-down menu.
            case R.id.driver_status_menu:
                hideDriverStatusMenu();
                break;

            case R.id.active_booking_indicator:
                showBookingManaging();
                break;

            // Driver states.
            case R.id.button_driver_active:
                // Status codes: 1 active, 2 on a break, 3 end of shift, 4 flag down. They must
                // match the mapping in updateDriverStatusButtons.
                selectDriverStatus(1);
                break;

            case R.id.button_driver_end_of_shift:
                selectDriverStatus(3);
                break;

            case R.id.button_driver_flag_down:
                selectDriverStatus(4);
                break;

            case R.id.button_driver_on_a_break:
                selectDriverStatus(2);
                break;

            // Do nothing for unknown actions.
            default:
                break;
        }
    }

    /**
     * Shows sliding menu content.
     */
    @Override
    public void showSlidingContent() {
        slidingMenu.showContent();
    }

    /**
     * Selected new driver status.
     *
     * @param status a valid status code
     */
    protected void selectDriverStatus(int status) {
        // The menu always closes. The status changes only when no booking is active; otherwise the
        // click is silently ignored.
        hideDriverStatusMenu();

        // Store new driver status.
        if (!bookingManager.hasActiveBooking()) {
            lockUiWithDefaultDelay();
            // Set so the update resumes through onResume if the activity is recreated.
            statusUpdatePending = true;
            // The second argument is always false here because of the enclosing check.
            driverStatusManager.setDriverStatus(status, bookingManager.hasActiveBooking());
        }
    }

    /**
     * Closes the driver status menu or the sliding menus before falling back to default handling.
     */
    @Override
    public void onBackPressed() {
        boolean handled = true;
        View view = findViewById(R.id.driver_status_menu);
        // Back closes, in order: the status menu, the left menu, the right menu. Only then does
        // default handling run.
        if (view.getVisibility() == View.VISIBLE) {
            hideDriverStatusMenu();
        } else if (slidingMenu.isMenuShowing()) {
            // With fragments on the back stack, back falls through to super while the left menu is
            // open, so the stack pops instead.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                slidingMenu.showContent();
            } else {
                handled = false;
            }
        } else if (slidingMenu.isSecondaryMenuShowing()) {
            slidingMenu.showContent();
        } else {
            handled = false;
        }

        if (!handled) {
            super.onBackPressed();
        }
    }

    /**
     * Toggles booking managing container visibility.
     */
    public void toggleBookingManaging() {
        View v = getSupportFragmentManager().findFragmentById(R.id.booking_managing_fragment).getView();
        if (v == null) {
            Logger.logError("wasn't able to find fragment view booking_managing_fragment");
        } else {
            // The toggle is driven by the panel's current visibility.
            if (v.getVisibility() == View.VISIBLE) {
                hideBookingManaging();
            } else {
                showBookingManaging();
            }
        }
    }

    /**
     * Hides booking managing container.
     */
    @Override
    public void hideBookingManaging() {
        // The indicator shows only while the panel is hidden and a booking is active;
        // showBookingManaging hides it.
        setViewVisibility(R.id.active_booking_indicator,
                bookingManager.hasActiveBooking() ? View.VISIBLE : View.GONE
        );
        View v = getSupportFragmentManager().findFragmentById(R.id.booking_managing_fragment).getView();
        if (v == null) {
            Logger.logError("wasn't able to find fragment view booking_managing_fragment");
        } else {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * The booking panel's action has finished: closes the panel.
     */
    @Override
    public void onActionComplete() {
        hideBookingManaging();
    }

    /**
     * Shows booking managing container.
     */
    @Override
    public void showBookingManaging() {
        setViewVisibility(R.id.active_booking_indicator, View.GONE);
        View v = getSupportFragmentManager().findFragmentById(R.id.booking_managing_fragment).getView();
        if (v == null) {
            Logger.logError("wasn't able to find fragment view booking_managing_fragment");
        } else {
            v.setVisibility(View.VISIBLE);
            // Also closes any open sliding menu so the panel is visible.
            slidingMenu.showContent();
        }
    }

    /**
     * Helper to set view clickable depending on current driver status.
     *
     * @param viewId        view to set clickable state for.
     * @param shouldDisable true if the view must not be clickable
     */
    protected void setViewUnclickable(int viewId, Boolean shouldDisable) {
        View v = findViewById(viewId);
        // shouldDisable is inverted: true makes the view not clickable.
        v.setClickable(!shouldDisable);
    }

    /**
     * Hides driver status menu.
     */
    public void hideDriverStatusMenu() {
        setViewVisibility(R.id.driver_status_menu, View.GONE);
    }

    /**
     * Updates driver status buttons and shows the driver status menu.
     */
    @Override
    public void updateDriverStatusButtons() {
        // Handle button states.
        if (!bookingManager.hasActiveBooking()) {
            int currentStatus = driverStatusManager.getDriverStatus();
            // The button for the current status is made unclickable, so the same status cannot be
            // chosen again.
            setViewUnclickable(R.id.button_driver_active, currentStatus == 1);
            setViewUnclickable(R.id.button_driver_end_of_shift, currentStatus == 3);
            setViewUnclickable(R.id.button_driver_flag_down, currentStatus == 4);
            setViewUnclickable(R.id.button_driver_on_a_break, currentStatus == 2);
            // Show menu.
            setViewVisibility(R.id.driver_status_menu, View.VISIBLE);
        } else {
            // While a booking is active, the menu is not shown and dialog 1 explains why.
            showErrorDialogRes(
                    Integer.valueOf(1),
                    Integer.valueOf(R.string.dialog_error_title),
                    Integer.valueOf(R.string.generic_error_you_need_to_complete_booking_first)
            );
        }
    }

    // ============================================================================================
    // System alert callbacks.
    // ============================================================================================


    /**
     * Posts the GPS error dialog runnable to the handler.
     */
    public void postGpsErrorDialog() {
        // Posted rather than run inline, so it runs after the current main-thread work, such as
        // the rest of onResume, finishes.
        handler.post(new GpsErrorDialogRunnable(this));
    }


}
