/*
 * Shows one booking of the current driver, found through the "booking_id" extra, next to the
 * settings of the booking's office. If the booking or the settings cannot be found, the screen
 * finishes with RESULT_CANCELED; when the settings are missing, the result carries an "error"
 * extra. bindBooking redraws every section from the booking phase and officeSettings, and it runs
 * on creation, on resume when the manager's active booking is this booking, and on office updates.
 * The deallocate and cancel buttons open reason screens (request codes 4 and 3), and their OK
 * results become phase-change requests for phase 70 or 75. The on-the-way button requests phase
 * 20. Booking listeners are added in onResume and removed, along with the pending fade-out, in
 * onDestroy.
 */
package com.dorsavia.android.driver;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.async.BookingStateListener;
import com.dorsavia.android.driver.async.BookingUpdateListener;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.database.OfficeStore;
import com.dorsavia.android.driver.event.OfficeUpdatedEvent;
import com.dorsavia.android.driver.model.BookingAccesibilitiesData;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.ExtraData;
import com.dorsavia.android.driver.model.LocationData;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.model.OfficeSettingsData;
import com.cylavik.util.Logger;
import com.cylavik.util.AppUtils;
import com.cylavik.util.Toasts;

import java.util.ArrayList;
import java.util.Locale;

public class BookingDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set by the first OfficeUpdatedEvent that has an office, so the office-updated dialog appears
     * at most once per activity instance.
     */
    boolean officeUpdateShown = false;
    private OfficeSettingsData officeSettings;
    /**
     * Refreshed near the end of each bindBooking; when true, the fare is hidden unless the screen
     * shows no action button.
     */
    private boolean mHideBookingOfferFareForDriver = false;
    /**
     * Runs fadeOutRunnable. Pending callbacks are dropped in onDestroy so the runnable never fires
     * on a destroyed screen.
     */
    protected Handler handler = new Handler();
    /**
     * Posted through scheduleFadeOut, which first drops any pending copy so only one is queued at
     * a time.
     */
    protected Runnable fadeOutRunnable = new BookingUpdatedFadeOutRunnable(this);
    protected Animation.AnimationListener animationListener = new AnimationEndListener(this);
    BookingData booking;
    ActiveBookingManager bookingManager;
    protected BookingUpdateListener bookingUpdateListener = new BookingDetailsUpdateListener(this);
    protected BookingStateListener bookingStateListener = new BookingDetailsStateListener(this);
    /**
     * Flipped by toggleViaPoints; it drives both the via-points label text and whether the
     * via-points list is visible.
     */
    protected Boolean viaPointsExpanded = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug("");
        setContentView(R.layout.booking_details_activity);

        // hide the booking updated container
        setViewVisibility(R.id.booking_updated_container, View.GONE);

        bookingManager = ActiveBookingManager.getInstance(WebnetApplication.getInstance());

        String bookingPk = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            bookingPk = extras.getString("booking_id");

            // check if reference is valid
            if (bookingPk != null && bookingPk.length() > 0) {
                // we have valid reference so find the booking of the current driver
                booking = BookingData.findBookingByKey(DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverId(),bookingPk);
            }

            if (booking==null) {
                // booking not found
                Toasts.showErrorText(getString(R.string.generic_error_force_refresh_option_available_in_menu));
                setResult(RESULT_CANCELED, new Intent());
                // finish() does not return from onCreate. With booking still null,
                // loadOfficeSettings below returns false, so the else branch runs and its
                // setResult replaces this one.
                finish();
            }
        }
        else {
            // mandatory argument is missing
            Logger.logError("intent extras missing");
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }

        // attempt to load the office settings
        boolean haveOfficeSettings = loadOfficeSettings();

        // do we have office settings?
        if (haveOfficeSettings) {
            // update booking details
            bindBooking();

            // register for click events on the entries
            for (int id : new int[]{R.id.booking_button_extras,R.id.button_on_the_way,R.id.button_deallocate,R.id.button_cancel,R.id.via_points_main_container}) {
                findViewById(id).setOnClickListener(this);
            }
        }
        else {
            Logger.logWarn("should have access to the office settings");
            // finish activity
            Intent result = new Intent();
            result.putExtra("error","office_settings_missing");
            // bookingPk is empty when the extras lacked "booking_id"; in that case the result
            // carries only the error.
            if (TextUtils.isEmpty(bookingPk)) {
                Logger.logError("shall have bookingPk here");
            }
            else {
                result.putExtra("booking_id", bookingPk);
            }
            setResult(RESULT_CANCELED, result);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logDebug("");
        // refresh if the active booking is the one shown here
        BookingData latestActiveBooking = bookingManager.getActiveBooking();
        // The shown booking is replaced only when the manager's active booking has the same pk;
        // otherwise the copy loaded in onCreate stays on screen.
        if (latestActiveBooking!=null && latestActiveBooking.getPk().equals(booking.getPk())) {
            booking = latestActiveBooking;
            bindBooking();
        }
        // register the listeners
        bookingManager.addBookingEventListener(bookingUpdateListener);
        bookingManager.addActiveBookingListener(bookingStateListener);
    }

    @Override
    public void onPause() {
        Logger.logDebug("");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Logger.logDebug("");
        bookingManager.removeActiveBookingListener(bookingStateListener);
        bookingManager.removeBookingEventListener(bookingUpdateListener);
        // Drops a pending fade-out so it cannot run after the screen is destroyed.
        handler.removeCallbacks(fadeOutRunnable);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Leaving with back always reports RESULT_OK to the caller.
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
    }

    public void onEventMainThread(OfficeUpdatedEvent event) {
        Logger.logDebug("Received new office settings.");
        // Events without an updated office are ignored: no dialog and no redraw.
        if (event.hasUpdatedOffice()) {
            // show message only once
            if (!officeUpdateShown) {
                officeUpdateShown = true;
                BookingDetailsDismissClickListener dialogClickOkListener = new BookingDetailsDismissClickListener(this);
                // obtain office name
                String officeName = event.getUpdatedOffice().getName();

                // A missing office name is shown as "???" in the dialog text.
                if (TextUtils.isEmpty(officeName)) officeName = "???";

                // show confirmation to the user
                createDialog(0,
                        getString(R.string.generic_dialog_attention_title),
                        String.format(getString(R.string.office_updated_fmt), officeName),
                        getString(R.string.dialog_button_ok), dialogClickOkListener);

            }
            // whatever happens we update entries on screen
            officeSettings = event.getUpdatedOffice().getSettings();
            bindBooking();
        }
    }

    /**
     * Returns true only when booking is set, OfficeStore finds an office for the booking's office
     * pk and the current driver, and that office has non-null settings. If no office is found,
     * officeSettings keeps its previous value. An exception is logged, sets officeSettings to null
     * and returns false.
     */
    public boolean loadOfficeSettings() {
        boolean success = false;
        if (booking!=null) {
            try {
                // obtain reference
                String pk = booking.getOfficePk();
                // retrieve office
                OfficeData office = OfficeStore.getInstance(WebnetApplication.getInstance()).getByDriverIdAndPk(DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverId(),pk);
                if (office!=null) {
                    // set the office settings
                    officeSettings = office.getSettings();
                    success = officeSettings!=null;
                }
            } catch (Exception e) {
                Logger.logError("Error in reading office settings, e="+e.getMessage());
                officeSettings = null;
            }
        }
        return success;
    }

    @Override
    public void onClick(View v) {
        Intent startBookingIntent;
        switch (v.getId()) {
            // deallocate button
            case R.id.button_deallocate:
                startBookingIntent = new Intent();
                // The same code goes under "request_code" and into startActivityForResult;
                // onActivityResult handles 3 and 4 in one branch.
                startBookingIntent.putExtra("request_code", 4);
                startBookingIntent.setComponent(new ComponentName(getPackageName(),
                        BookingDeallocateReasonActivity.class.getName()));
                startActivityForResult(startBookingIntent, 4);
                overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
                break;
            // cancel booking
            case R.id.button_cancel:
                startBookingIntent = new Intent();
                startBookingIntent.putExtra("request_code", 3);
                startBookingIntent.setComponent(new ComponentName(getPackageName(),
                        BookingActiveCancelReasonActivity.class.getName()));
                startActivityForResult(startBookingIntent, 3);
                overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
                break;
            // way points expander
            case R.id.via_points_main_container:
                toggleViaPoints();
                break;
            // extras
            case R.id.booking_button_extras:
                // allow only for extras-enabled in-progress bookings
                if (officeSettings.isAllowDriverInputExtras() && booking.isInProgress()) {
                    Intent intentExtras = new Intent(this, ExtrasActivity.class);
                    intentExtras.putExtra("booking", booking);
                    startActivity(intentExtras);
                }
                break;
            // on the way button
            case R.id.button_on_the_way:
                // Driver status 1 is required here and also for the button to appear in
                // bindBooking.
                if (DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverStatus()==1) {
                    if (!bookingManager.hasActiveBooking()) {
                        // we shouldn't receive booking events anymore
                        bookingManager.removeBookingEventListener(bookingUpdateListener);
                        bookingManager.requestPhaseChange(booking,20,null);
                    } else {
                        Toasts.showError(R.string.generic_error_you_need_to_complete_booking_first);
                    }
                } else {
                    Toasts.showError(R.string.generic_error_you_need_to_be_in_available_state_to_proceed);
                }
                break;
        }
    }

    protected void bindBooking() {
        // decide which buttons are available
        int state = booking.getPhase();
        boolean showDeallocateButton = (state == 15 || state == 20);
        boolean showCancelButton = (state == 30);
        boolean showOnTheWayButton = (state == 15 &&
                    !bookingManager.hasActiveBooking() &&
                    DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverStatus()==1);
        boolean priceLabelVisibleInButtonContainer;

        if (!(showDeallocateButton || showOnTheWayButton || showCancelButton)) {
            // hide button container
            setViewVisibility(R.id.booking_action_container, View.GONE);
            // show booking price instead
            setViewVisibility(R.id.price,View.VISIBLE);
            showMessage(R.id.price, booking.formatPrice(Locale.getDefault()));
            // Forces the price to stay visible in the showPrice check further down, whatever the
            // hide-fare setting.
            priceLabelVisibleInButtonContainer = true;
        }
        else {
            // show button container
            setViewVisibility(R.id.button_deallocate, showDeallocateButton ? View.VISIBLE : View.GONE);
            setViewVisibility(R.id.button_cancel, showCancelButton ? View.VISIBLE : View.GONE);
            setViewVisibility(R.id.button_on_the_way, showOnTheWayButton ? View.VISIBLE : View.GONE);
            priceLabelVisibleInButtonContainer = false;
        }

        // show payment failed indication
        if (state==110) {
            setViewVisibility(R.id.payment_failed_indication, View.VISIBLE);
            showMessageRes(R.id.payment_failed_indication, R.string.booking_payment_failed);
        }
        else if (state==55) {
            setViewVisibility(R.id.payment_failed_indication, View.VISIBLE);
            showMessageRes(R.id.payment_failed_indication, R.string.booking_payment_payment_processing_delayed);
        }
        else {
            setViewVisibility(R.id.payment_failed_indication, View.GONE);
        }

        // show pickup and drop off info
        showMessage(R.id.pickup_address, booking.getPickupLocation().getAddress());

        // get dropoff location
        LocationData dropoffLocation = booking.getDropoffLocation();
        // Without a drop-off both the address and the distance are hidden; the no-drop-off text is
        // set but stays invisible.
        if (dropoffLocation!=null) {
            // show dropoff address and distance
            showMessage(R.id.dropoff_address, booking.getDropoffLocation().getAddress());
            setViewVisibility(R.id.dropoff_address, View.VISIBLE);
            // show distance
            showMessage(R.id.distance, booking.formatDistance(Locale.getDefault(), AppUtils.usesMetricUnits()));
        }
        else {
            // show information that booking has no dropoff location
            showMessage(R.id.dropoff_address, getString(R.string.booking_details_no_dropoff_location));
            setViewVisibility(R.id.dropoff_address, View.GONE);
            setViewVisibility(R.id.distance, View.GONE);
        }

        // show pickup time
        showMessage(R.id.pickup_date, AppUtils.formatDate(booking.getPickupTime(),"EEEE, MMMM dd"));
        showMessage(R.id.pickup_time, AppUtils.formatDate(booking.getPickupTime(), "HH:mm"));

        // show accessibility icons
        BookingAccesibilitiesData accessibility = booking.getAccessibilities();
        // All four icons are set only when there is at least one accessibility flag; each icon
        // shows its active or inactive image.
        if (accessibility.hasAnyAccessibility()) {
            ImageView babyImage = (ImageView) findViewById(R.id.accessibility_baby);
            babyImage.setImageResource(accessibility.getInfant() ? R.drawable.accessibility_baby_active : R.drawable.accessibility_baby_inactive);
            ImageView chairImage = (ImageView) findViewById(R.id.accessibility_baby_chair);
            chairImage.setImageResource(accessibility.getBabyChair() ? R.drawable.accessibility_baby_chair_active : R.drawable.accessibility_baby_chair_inactive);
            ImageView wheelImage = (ImageView) findViewById(R.id.accessibility_wheel_chair);
            wheelImage.setImageResource(accessibility.getWheelchair() ? R.drawable.accessibility_wheel_chair_active : R.drawable.accessibility_wheel_chair_inactive);
            ImageView guideDogImage = (ImageView) findViewById(R.id.accessibility_guide_dog);
            guideDogImage.setImageResource(accessibility.getGuideDog() ? R.drawable.accessibility_guide_dog_active : R.drawable.accessibility_guide_dog_inactive);

            // show accessibility icons group
            setViewVisibility(R.id.accessibility_container, View.VISIBLE);
        } else {
            // hide accessibility info icons
            setViewVisibility(R.id.accessibility_container, View.GONE);
        }

        // booking parameters
        showMessage(R.id.param_passenger_count, String.valueOf(booking.getPassengers()));
        int luggage = booking.getLuggage();
        ImageView lugIcon = (ImageView) findViewById(R.id.param_luggage_count_icon);
        // For example, a luggage count of 0 shows the inactive icon and colour C; 1 or more shows
        // the active icon and colour A.
        lugIcon.setImageResource(luggage > 0 ? R.drawable.booking_param_lugagge_count_active : R.drawable.booking_param_lugagge_count_inactive);
        TextView lugTv = (TextView) findViewById(R.id.param_luggage_count);
        lugTv.setText(String.valueOf(luggage));
        lugTv.setTextColor(getResources().getColor(luggage > 0 ? R.color.A : R.color.C));

        // bind customer and booking info
        showMessage(R.id.fullname, booking.getCustomerName());

        // bind the booking key
        showMessage(R.id.booking_key, getString(R.string.active_booking_details_view_id)+booking.getBookingKey());

        // flight number
        if (booking.getFlightNumber()!=null) {
            showMessage(R.id.flight_number, booking.getFlightNumber());
            setViewVisibility(R.id.flight_number_container, View.VISIBLE);
        } else {
            setViewVisibility(R.id.flight_number_container,View.GONE);
        }

        // booking extras
        boolean showExtra = false;
        ArrayList<ExtraData> extras = booking.getExtras();
        String extraNameList = "";
        String extraValueList = "";
        // The extras section shows when at least one extra exists, or when the driver may add
        // extras to an in-progress booking; in the second case both lists may be empty.
        if (extras!=null && extras.size()>0 || (officeSettings.isAllowDriverInputExtras() && booking.isInProgress())) {
            for (int i=0;extras!=null && i<extras.size();i++) {
                ExtraData extra = extras.get(i);
                String extraName = extra.getName();
                // any missing extra name is "---"
                if (TextUtils.isEmpty(extraName)) extraName = "---";
                // add extra name to the list
                extraNameList += String.format("%s:", extraName);
                // add currency to the extra value
                extraValueList += AppUtils.formatPrice(Locale.getDefault(), extra.getValue(), booking.getCurrency());
                // A newline goes only between entries, so the last line has none.
                if (i<extras.size()-1) {
                    extraNameList += "\n";
                    extraValueList += "\n";
                }
            }
            showExtra = true;
        }
        if (showExtra) {
            // add extra name/value pairs to the views
            showMessage(R.id.extras_name_list, extraNameList);
            showMessage(R.id.extras_value_list, extraValueList);
            setViewVisibility(R.id.booking_extras_container, View.VISIBLE);
        }
        else {
            setViewVisibility(R.id.booking_extras_container,View.GONE);
        }

        // show extras button
        setViewVisible(R.id.booking_button_extras, (officeSettings.isAllowDriverInputExtras() && booking.isInProgress()));

        // booking extra info
        String bookingExtraInfo = booking.getExtraInstructions();
        if (bookingExtraInfo!=null) {
            showMessage(R.id.extra_info, bookingExtraInfo);
            setViewVisibility(R.id.extra_info_container,View.VISIBLE);
        } else {
            setViewVisibility(R.id.extra_info_container, View.GONE);
        }

        // localization resource for the booking payment method
        int paymentMethodResource = R.string.payment_method_other;
        // Any payment method besides CARD, CASH and ACCOUNT falls back to the "other" label.
        switch (booking.getPaymentMethod()) {
            case CARD:
                paymentMethodResource = R.string.payment_method_card;
                break;
            case CASH:
                paymentMethodResource = R.string.payment_method_cash;
                break;
            case ACCOUNT:
                paymentMethodResource = R.string.payment_method_account;
                break;
            default:
                break;
        }
        showMessage(R.id.payment_method,getString(paymentMethodResource));

        // get info about office state
        // note that be sure to look into new office settings if the have changed
        if (loadOfficeSettings() && officeSettings != null) {
            mHideBookingOfferFareForDriver = officeSettings.isHideBookingOfferFare();
            Logger.logDebug("[BookingDetailsActivity] retrieved mHideBookingOfferFareForDriver = " + mHideBookingOfferFareForDriver);
        } else {
            // office settings not found
            Logger.logError("[BookingDetailsActivity] Not having access to office settings");
        }

        // should we show the booking price?
        boolean showPrice = (priceLabelVisibleInButtonContainer || (booking.hasPrice() && !mHideBookingOfferFareForDriver));
        setViewVisibility(R.id.price,showPrice ? View.VISIBLE : View.GONE);
        // change booking details if price is to be shown
        if (showPrice) {
            showMessage(R.id.price,booking.formatPrice(Locale.getDefault()));
        }

        // booking way points
        ArrayList<LocationData> viaPoints = booking.getWayPoints();
        if (viaPoints.size()>0) {
            // get inflater
            LayoutInflater inflater = LayoutInflater.from(this);
            ViewGroup viaPointContainer = (ViewGroup) findViewById(R.id.via_points_container);
            // Cleared first so repeated binds do not add entries twice.
            viaPointContainer.removeAllViews();
            for (int i=0;i<viaPoints.size();i++) {
                View viaPointEntry = inflater.inflate(R.layout.booking_details_via_point_entry, null);
                TextView viaPointName = (TextView) viaPointEntry.findViewById(R.id.via_point);

                String viaPointAddress = viaPoints.get(i).getAddress();
                if (TextUtils.isEmpty(viaPointAddress)) viaPointAddress = "---";

                // Entries are numbered from 1, for example "1. <address>" and then "2. ---" for a
                // missing address.
                viaPointName.setText(String.format("%d. %s", (i + 1), viaPointAddress));
                viaPointContainer.addView(viaPointEntry);
            }
            // Every bind that has via points restarts the 4000 ms fade-out timer.
            scheduleFadeOut();
            expandViaPoints();
            setViewVisibility(R.id.via_points_main_container, View.VISIBLE);
        } else {
            // hide the container
            setViewVisibility(R.id.via_points_main_container, View.GONE);
        }
    }

    /**
     * (Re)schedules fadeOutRunnable, the fade-out of the "booking updated" banner, 4000 ms from now.
     */
    protected void scheduleFadeOut() {
        handler.removeCallbacks(fadeOutRunnable);
        handler.postDelayed(fadeOutRunnable, 4000);
    }

    /**
     * Sets the flag to true and then toggles it, so afterwards viaPointsExpanded is false, the
     * label uses the collapsed text and the list is hidden.
     */
    protected void expandViaPoints() {
        viaPointsExpanded = true;
        toggleViaPoints();
    }

    protected void toggleViaPoints() {
        viaPointsExpanded = !viaPointsExpanded;
        int strOpt = viaPointsExpanded ? R.string.active_booking_details_view_way_points_expanded : R.string.active_booking_details_view_way_points_collapsed;
        // The label string is formatted with the number of via points.
        showMessage(R.id.via_points_label, String.format(getString(strOpt), booking.getWayPoints().size()));
        setViewVisible(R.id.via_points_container, viaPointsExpanded);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        int reasonId;
        switch (requestCode) {
            // cancel booking or de-allocated from it
            case 3:
            case 4:
                switch (responseCode) {
                    case RESULT_OK:   // booking cancel reason selected
                        // -1 is the default when "reason_id" is missing, which lands in the error
                        // branch.
                        reasonId = data.getIntExtra("reason_id",-1);
                        data.getStringExtra("reason_message");
                        // ids from 1000 up are sent with phase 75, offset by 1000
                        if (reasonId >= 1000) {
                            showProgress();
                            ActiveBookingManager.getInstance(WebnetApplication.getInstance()).requestPhaseChange(
                                    booking,75, reasonId-1000);
                        } else if (reasonId >=0) {
                            showProgress();
                            ActiveBookingManager.getInstance(WebnetApplication.getInstance()).requestPhaseChange(
                                    booking, 70, reasonId);
                        } else {
                            Logger.logError("invalid reason id: "+reasonId);
                        }
                        break;
                    // A cancelled reason screen leaves the booking unchanged.
                    default:
                        break;

                }
                break;
            default:
                super.onActivityResult(requestCode, responseCode, data);
                break;

        }
    }

}
