/*
 * Shows a dialog-sized activity where the driver reviews a booking's duration, distance and price
 * and may override each one when the booking's office settings allow it. onCreate finishes unless
 * the intent carries a booking, the booking manager exists and the office settings load. It then
 * wires the fields to their listeners and, when the device is the meter, asks once for a booking
 * update. Request flags relock the UI on resume and, with the overrides and booking, survive
 * recreation through saved state. submitOverrides parses the inputs into the booking, then either
 * sends them with a confirmation or requests phase 100.
 */
package com.dorsavia.android.driver;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.dorsavia.android.driver.geo.BookingDistanceFormatter;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.OfficeSettingsData;
import com.cylavik.util.Logger;
import com.cylavik.util.AppUtils;
import com.cylavik.util.Toasts;

import java.util.Locale;

/**
 * Displays complete trip details in a dialog.
 */
public class TripDetailsDialogActivity extends BaseActivity {

    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread;
     * postOverrideConfirmation posts to it.
     */
    protected Handler handler = new Handler();
    ActiveBookingManager bookingManager = null;

    BookingData booking = null;
    private OfficeSettingsData officeSettings = null;

    /**
     * These flags record which values the driver has changed. They decide what submitOverrides and
     * requestDistanceDurationUpdate parse into the booking, and the price and distance flags
     * decide which texts onSaveInstanceState keeps.
     */
    boolean durationOverridden = false;
    boolean distanceOverridden = false;
    boolean distanceModNotConfirmed = false;
    boolean requestCompleteAfterDistanceConfirm = false;
    boolean priceOverridden = false;
    boolean permissionsChangedShown = false;
    /**
     * Request state. completeRequestPending follows the phase 100 request, updateRequestPending
     * the update sent from onCreate, and distDurRequestPending a distance or duration refresh; any
     * of them set makes onResume lock the UI. updateRequestDone, once restored as set, stops
     * onCreate from requesting the update again.
     */
    boolean completeRequestPending = false;
    boolean updateRequestPending = false;
    boolean updateRequestDone = false;
    boolean distDurRequestPending = false;

    TextView durationView;
    private ImageButton durationPickerButton;

    private TextView distanceView;

    EditText distanceInput;
    private ImageButton distanceClearButton;
    TextView distanceUnitView;

    private TextView priceView;
    EditText priceInput;
    private ImageButton priceClearButton;

    /**
     * Both booking listeners are registered in onResume and removed in onPause, so their callbacks
     * arrive only while the activity is resumed.
     */
    private BookingStateListener bookingListener = new TripDetailsStateListener(
            this);

    boolean finishPending = false;

    private BookingUpdateListener bookingUpdateListener = new BookingResponseListener(
            this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("booking")) {
                booking = bundle.getParcelable("booking");
            }
        }

        // There is nothing to show without a booking passed as the "booking" parcelable extra, so
        // the activity finishes at once.
        if (booking == null) {
            Logger.logError("should receive a booking object");
            this.finish();
            return;
        }

        bookingManager = ActiveBookingManager
                .getInstance(WebnetApplication.getAppContext());
        if (bookingManager == null) {
            Logger.logError("should have access to the booking manager");
            this.finish();
            return;
        }

        // Office settings are required from here on
        if (loadOfficeSettings() == false) {
            // loadOfficeSettings() has already called finish(); returning here keeps the layout and settings
            // reads below from running with null settings.
            return;
        }

        setContentView(R.layout.trip_details_dialog);
        getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        getWindow().setGravity(Gravity.CENTER);

        // Each override kind shows either an editable input with its clear button or a read-only
        // view, never both. updateFields repeats this so a settings change received later takes
        // effect.
        boolean priceOverrideAllowed = officeSettings.isAllowDriverOverridePrice();
        setViewVisible(R.id.price_input, priceOverrideAllowed);
        setViewVisible(R.id.price_clear_button, priceOverrideAllowed);
        setViewVisible(R.id.price_view, !priceOverrideAllowed);

        boolean distanceOverrideAllowed = officeSettings.isAllowDriverOverrideDistance();
        setViewVisible(R.id.distance_input, distanceOverrideAllowed);
        setViewVisible(R.id.distance_clear_button, distanceOverrideAllowed);
        setViewVisible(R.id.distance_view, !distanceOverrideAllowed);

        boolean durationOverrideAllowed = officeSettings.isAllowDriverOverrideDuration();
        setViewVisible(R.id.duration_picker_button, durationOverrideAllowed);

        // initialize fields
        durationView = (TextView) this.findViewById(R.id.duration_view);
        durationPickerButton = (ImageButton) this.findViewById(R.id.duration_picker_button);
        durationPickerButton.setOnClickListener(new DurationPickerClickListener(this));

        // The duration text opens the picker only when overriding is allowed; otherwise the picker
        // button is hidden but keeps its listener.
        if (durationOverrideAllowed) {
	        durationView.setOnClickListener(new DurationViewClickListener(this));
        }
        else {
        	durationView.setOnClickListener(null);
        }

        distanceView = (TextView) this.findViewById(R.id.distance_view);
        distanceInput = (EditText) this.findViewById(R.id.distance_input);
        distanceUnitView = (TextView) this.findViewById(R.id.distance_unit);
        // The distance is shown in the unit of the label, empty when the booking has none.
        distanceInput.setText(booking.hasDistance() ? String.valueOf(AppUtils.usesMetricUnits() ? booking.getDistance() : booking.getDistanceMiles()) : "");
        distanceInput.addTextChangedListener(new DistanceTextWatcher(this));
        distanceInput.setOnFocusChangeListener(new DistanceFieldFocusListener(this));
        distanceClearButton = (ImageButton) this.findViewById(R.id.distance_clear_button);
        distanceClearButton.setOnClickListener(new DistanceClearClickListener(this));

        priceView = (TextView) this.findViewById(R.id.price_view);
        priceInput = (EditText) this.findViewById(R.id.price_input);
        priceInput.addTextChangedListener(new PriceTextWatcher(this));

        priceClearButton = (ImageButton) this.findViewById(R.id.price_clear_button);
        priceClearButton.setOnClickListener(new PriceClearClickListener(this));

        Button confirmButton = (Button) this.findViewById(R.id.dialog_button_confirm);
        confirmButton.setOnClickListener(new TripDetailsDistanceConfirmListener(this));

        Button closeButton = (Button) this.findViewById(R.id.dialog_button_cancel);
        closeButton.setOnClickListener(new TripDetailsCloseListener(this));

        // After recreation, saved override texts replace the values just set from the booking, and
        // the presence of a saved key marks that field as overridden.
        if (savedInstanceState != null) {
            Logger.logDebug("restoring data from savedInstanceState");

            if (savedInstanceState.containsKey("price")) {
                priceInput.setText(savedInstanceState
                        .getString("price"));
                priceOverridden = true;
            }

            if (savedInstanceState.containsKey("distance")) {
                distanceInput.setText(savedInstanceState
                        .getString("distance"));

                // The unit label follows the device's unit setting, km when metric and miles
                // otherwise, and goes to both the input hint and the separate unit label.
                String distUnit = getString(R.string.units_distance_miles);
                if (AppUtils.usesMetricUnits()) {
                    distUnit = getString(R.string.units_distance_km);
                }
                distanceInput.setHint(distUnit);
                distanceUnitView.setText(distUnit);
                distanceOverridden = true;
            }

            // The saved booking replaces the one from the intent because it carries overrides
            // already applied to it. durationOverridden is read back from it since the duration
            // has no saved text.
            if (savedInstanceState.containsKey("active_booking_obj")) {
                booking = savedInstanceState
                        .getParcelable("active_booking_obj");
            }
            if (booking == null) {
                Logger.logError("Wasn't able to restore active booking object");
                this.finish();
            } else {
                durationOverridden = booking.hasOverriddenDuration();
            }

            // Absent keys default to false, which matches onSaveInstanceState storing only the
            // flags that are set.
            completeRequestPending = savedInstanceState.getBoolean(
                    "complete_request_pending", false);
            updateRequestPending = savedInstanceState.getBoolean(
                    "update_request_pending", false);
            updateRequestDone = savedInstanceState.getBoolean(
                    "update_request_done", false);
            distDurRequestPending = savedInstanceState.getBoolean(
                    "distdur_request_pending", false);
            distanceModNotConfirmed = savedInstanceState.getBoolean(
                    "dist_mod_not_conf", false);
            requestCompleteAfterDistanceConfirm = savedInstanceState.getBoolean(
                    "req_compl_after_dist_conf", false);
        } 
        
        // Runs only when the office uses the device as meter and no update is pending or done, so
        // a recreated activity does not request the same update twice.
        if (officeSettings.isUseDeviceAsMeter() && !updateRequestPending && !updateRequestDone) {
            // Request fresh booking data from the server
            booking.markNotified();

            boolean trackingEnabled = false;
            if (officeSettings == null) {
                Logger.logError("Not having access to office settings");
            } else {
                trackingEnabled = officeSettings.isUseDeviceAsMeter();
            }

            // The tracking argument is the use-device-as-meter setting read again, so it is true
            // whenever this branch runs with settings present.
            bookingManager.requestUpdate(booking, trackingEnabled);
            // Setting the flag makes onResume, which follows onCreate, lock the UI while the
            // update is outstanding.
            updateRequestPending = true;
        }
    }    
    
    @Override
    public void onResume() {
        super.onResume();
        Logger.logDebug("");

        if (bookingManager != null) {
            bookingManager.addBookingEventListener(bookingUpdateListener);
            bookingManager.addActiveBookingListener(bookingListener, 1);
        } else {
            Logger.logError("Should always have access to booking manager!");
        }

        // Fields are refreshed on every resume because the booking or office settings may have
        // changed while the activity was paused.
        updateFields();

        // Relocks the UI for any request still outstanding, whether it was started in onCreate or
        // restored from saved state.
        if (completeRequestPending || updateRequestPending
                || distDurRequestPending) {
            lockUi(0);
        }
    }
    
    @Override
    public void onPause() {
        Logger.logDebug("");
        // Mirrors onResume; removing both listeners keeps booking callbacks from reaching a paused
        // activity.
        if (bookingManager != null) {
            bookingManager.removeActiveBookingListener(bookingListener);
            bookingManager.removeBookingEventListener(bookingUpdateListener);
        } else {
            Logger.logError("Should always have access to booking manager!");
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.logDebug("");

        // Only overridden texts are saved, because onCreate treats a saved key as the overridden
        // marker; saving an untouched text would mark it overridden after restore.
        if (priceOverridden) {
            outState.putString("price", priceInput.getText()
                    .toString());
        }
        if (distanceOverridden) {
            outState.putString("distance", distanceInput.getText()
                    .toString());
        }
        // The booking is always saved, together with any overrides already set on it, such as the
        // duration.
        outState.putParcelable("active_booking_obj", booking);

        // Only flags that are true are stored; onCreate's getBoolean defaults restore false for
        // the rest.
        if (completeRequestPending) {
            outState.putBoolean("complete_request_pending", true);
        }
        if (updateRequestPending) {
            outState.putBoolean("update_request_pending", true);
        }
        if (updateRequestDone) {
            outState.putBoolean("update_request_done", true);
        }
        if (distDurRequestPending) {
            outState.putBoolean("distdur_request_pending", true);
        }
        if (distanceModNotConfirmed) {
            outState.putBoolean("dist_mod_not_conf", true);
        }
        if (requestCompleteAfterDistanceConfirm) {
            outState.putBoolean("req_compl_after_dist_conf", true);
        }
    }

    /**
     * Loads the settings of the booking's office.
     * 
     * @return true if all the required resources are in hand.
     */
    public boolean loadOfficeSettings() {
        // The settings come from OfficeStore, keyed by the driver id from DriverStateManager and
        // the booking's office key. Any exception from the lookup is caught and logged, resets
        // officeSettings to null and counts as failure.
        boolean retv = false;
        try {
            if (booking != null) {
	        String officePk = booking.getOfficePk();
                OfficeStore store = OfficeStore.getInstance(WebnetApplication.getAppContext());
                DriverStateManager dsm = DriverStateManager.getInstance(WebnetApplication.getAppContext());
                long driverId = dsm.getDriverId();
                officeSettings = store.getByDriverIdAndPk(driverId, officePk).getSettings();
                if (officeSettings != null) {
                    retv = true;
                }
            }
        } catch (Exception e) {
            Logger.logError("Error in reading office settings, e="
                    + e.getMessage());
            officeSettings = null;
        }
        // On failure the activity is finished here, so callers only need to return. A null booking
        // also ends here because retv stays false.
        if (retv == false) {
            Logger.logError("should have access to the office settings");
            this.finish();
            return false;
        }

        return true;
    }

    /**
     * Updates the fields to current values in booking object.
     */
    final void updateFields() {
        // Needs the views found in onCreate and non-null officeSettings; onResume and
        // onEventMainThread both call it.
        this.durationView.setText(booking.formatDuration());

        Locale locale = Locale.getDefault();
        boolean metricUnits = AppUtils.usesMetricUnits();
        String distance = booking.formatDistance(locale, metricUnits);
        // Unit label: km for metric and miles otherwise, set as the input hint and on the separate
        // unit label.
        String distUnit = getString(R.string.units_distance_miles);
        if (AppUtils.usesMetricUnits()) {
            distUnit = getString(R.string.units_distance_km);
        }
        distanceInput.setHint(distUnit);
        distanceUnitView.setText(distUnit);
        this.distanceView.setText(distance);

        // The input and the view get the same text, unless the input holds the driver's price
        // override; which one is visible depends on the price override setting.
        String priceText = booking.formatPrice(Locale.getDefault());
        if (!priceOverridden) {
            priceInput.setText(priceText);
        }
        priceView.setText(priceText);

        // Visibility is recomputed on every refresh, so a settings change received after onCreate
        // shows or hides the override controls.
        boolean priceOverrideAllowed = officeSettings.isAllowDriverOverridePrice();
        setViewVisible(R.id.price_input, priceOverrideAllowed);
        setViewVisible(R.id.price_clear_button, priceOverrideAllowed);
        setViewVisible(R.id.price_view, !priceOverrideAllowed);

        boolean distanceOverrideAllowed = officeSettings.isAllowDriverOverrideDistance();

        setViewVisible(R.id.distance_input, distanceOverrideAllowed);
        setViewVisible(R.id.distance_clear_button, distanceOverrideAllowed);
        setViewVisible(R.id.distance_view, !distanceOverrideAllowed);
        // Unlike onCreate, this also hides the unit label together with the distance input when
        // overriding distance is not allowed.
        setViewVisible(R.id.distance_unit, distanceOverrideAllowed);
        
        boolean durationOverrideAllowed = officeSettings.isAllowDriverOverrideDuration();
        setViewVisible(R.id.duration_picker_button, durationOverrideAllowed);
    }

    @SuppressWarnings("unused")
	public void onEventMainThread(OfficeUpdatedEvent event) {
        // Events for other offices are ignored, and an event without an updated office changes
        // nothing.
        if (!event.getOfficePk().equals(booking.getOfficePk())) {
            return;
        }
        Logger.logDebug("Received new office settings.");
        OfficeSettingsData previousSettings = officeSettings;
        if (event.hasUpdatedOffice()) {
            officeSettings = event.getUpdatedOffice().getSettings();


            // A permission counts as revoked only when it goes from allowed to not allowed, so
            // newly granted permissions do not raise the dialog. For example, distance allowed
            // before and forbidden after makes offerRevoked true even if price and duration stay
            // the same.
            boolean offerRevoked = ( previousSettings.isAllowDriverOverrideDistance() && !officeSettings.isAllowDriverOverrideDistance() ) ||
                    ( previousSettings.isAllowDriverOverrideDuration() && !officeSettings.isAllowDriverOverrideDuration()) ||
                    ( previousSettings.isAllowDriverOverridePrice() && !officeSettings.isAllowDriverOverridePrice()) ;

            // permissionsChangedShown is not saved to the bundle, so the dialog appears at most
            // once per activity instance.
            if ( offerRevoked && !permissionsChangedShown) {
                permissionsChangedShown = true;
                PermissionsChangedDismissListener okListener = new PermissionsChangedDismissListener(this);

                String cabOfficeName = event.getUpdatedOffice().getName();
                // TextUtils.isEmpty is true for both null and "", so either one is shown as "???"
                // in the formatted message.
                if (TextUtils.isEmpty(cabOfficeName)) {
                    cabOfficeName = "???";
                }
                String message = String.format(getString(R.string.override_permissions_changed_fmt), cabOfficeName);
                this.createDialog(0, getString(R.string.generic_dialog_attention_title), message, getString(R.string.dialog_button_ok), okListener);
            }

            // Each override the new settings forbid is removed from the booking and its flag
            // cleared, so submitOverrides and onSaveInstanceState no longer carry it.
            if (!officeSettings.isAllowDriverOverrideDistance() && booking.hasOverriddenDistance()) {
                // "distance" kvo is disabled
                booking.setOverriddenDistance(null);
                distanceOverridden = false;
            }

            if (!officeSettings.isAllowDriverOverrideDuration() && booking.hasOverriddenDuration()) {
                // "duration" kvo is disabled
                booking.setOverriddenDuration(null);
                durationOverridden = false;
            }

            if (!officeSettings.isAllowDriverOverridePrice() && booking.hasOverriddenPrice()) {
                // "price" kvo is disabled
                booking.setOverriddenPrice(null);
                priceOverridden = false;
            }
            // With priceOverridden now cleared, updateFields puts the booking's own price back
            // into the price input and hides the forbidden controls.
            updateFields();
        }
    }

    /**
     * Returns a time picker that starts at the given hour and minutes and reports to a
     * DurationOverrideListener bound to this activity; it is not shown here.
     */
    DialogFragment createDurationPicker(int hour, int minutes) {
        return new TimePickerFragment(this, new DurationOverrideListener(this), hour, minutes);
    }

    public void postOverrideConfirmation() {
        // Posting rather than running directly means OverrideConfirmRunnable runs later on the
        // handler's thread, after the current callback returns.
        handler.post(new OverrideConfirmRunnable(this));
    }

    public void requestDistanceDurationUpdate() {
        Logger.logDebug("requesting update after distance or duration has been overridden");
        // Does nothing when there is no booking or a distance or duration refresh is already
        // pending, so repeated calls do not send duplicate refreshes.
        if (booking == null || distDurRequestPending) {
            Logger.logError("cannot get active booking");
            return;
        }

        boolean errors = false;

        // Only the distance text is parsed here; the duration has no text field and is sent as the
        // booking already holds it.
        if (officeSettings.isAllowDriverOverrideDistance() && distanceOverridden) {
            Double distanceKm = parseDistance();
            if (distanceKm != null) {
                Logger.logDebug(" calling setOverriddenDistanceKm with param:" + distanceKm);
                booking.setOverriddenDistance(distanceKm);
            } else {
                errors = true;
            }
        }

        // A refresh is sent only when distance or duration is overridden and any distance text
        // parsed. An unparseable distance sets errors, so nothing is sent and no message is shown.
        if (( distanceOverridden || durationOverridden) && !errors) {
            // The flag is set before the request, so the guard above blocks a second refresh and
            // onResume relocks the UI.
            distDurRequestPending = true;
            bookingManager.requestRefresh(booking);
            lockUiWithDefaultDelay();
        } else {
            Logger.logDebug("Nothing overridden, completing the booking.");
            return;
        }

    }

    /**
     * Gets the distance field value in kilometers.
     * 
     * @return Distance in kilometers or null if parsing fails.
     */
    private Double parseDistance() {
        Locale locale = Locale.getDefault();

        // Parsing uses the default locale, the same one the fields are formatted with, so the
        // decimal separator the driver sees is the one accepted.
        Double distance = AppUtils.parseNumber(locale, distanceInput
                .getText().toString());

        if (distance != null) {
            // Dividing miles by miles-per-kilometre gives kilometres, so the booking always
            // receives kilometres whatever the display unit; a null parse result is returned
            // unchanged.
            boolean usingMiles = !AppUtils.usesMetricUnits();
            if (usingMiles) {
                // miles per kilometre
                distance = distance / BookingDistanceFormatter.MILES_PER_KM;
            }
        }
        return distance;
    }

    /**
     * Applies the overridden values to the booking and then either posts a
     * override confirmation (price overridden) or requests completion of the booking.
     */
    final void submitOverrides() {
        // A null booking ends the call without a toast or any request.
        if (booking == null) {
            Logger.logInfo("cannot get active booking, possibly it has been cancelled by cab office while in this dialog");
            return;
        }

        boolean errors = false;

        // Price is parsed only when overriding it is both allowed and done; a disallowed override
        // is ignored rather than counted as an error.
        if (officeSettings.isAllowDriverOverridePrice() && priceOverridden) {
            //
            // Parse price input
            //

            Locale locale = Locale.getDefault();
            String newValue = priceInput.getText().toString();

            Double price = AppUtils.parseNumber(locale, newValue);

            if (price != null) {
                booking.setOverriddenPrice(price);
            } else {
                errors = true;
            }
        }

        if (officeSettings.isAllowDriverOverrideDistance() && distanceOverridden) {
            Double distance = parseDistance();

            if (distance != null) {
                booking.setOverriddenDistance(distance);
            } else {
                errors = true;
            }
        }

        // The booking is stored locally only when something was overridden and every parsed value
        // was valid; with nothing overridden, this step is skipped and completion below goes
        // ahead.
        if ((priceOverridden || distanceOverridden || durationOverridden) && !errors) {
            Logger.logDebug("Something overridden, updating the active booking object locally");
            bookingManager.updateBooking(booking, false);
        } else {
            Logger.logDebug("Nothing overridden, completing the booking.");

        }

        if (!errors) {
            // With a price override, the overrides are sent to the server and completion goes
            // through the override confirmation instead of the phase change here.
            if (priceOverridden) {
                bookingManager.requestUpdate(booking, false);
                postOverrideConfirmation();
            } else {
                // Without a price override, the booking goes straight to phase 100. The pending
                // flag and lock keep the UI locked here, after resume and across recreation.
                bookingManager.requestPhaseChange(booking,
                        100, null);
                completeRequestPending = true;
                lockUiWithDefaultDelay();
            }
        } else {
            // Any unparseable value stops both the local update and the request, so only this
            // toast appears and the inputs stay as typed.
            Toasts.showError(R.string.invalid_value_for_override_error_msg);
        }
    }
}
