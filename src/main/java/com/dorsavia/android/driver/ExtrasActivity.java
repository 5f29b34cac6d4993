/*
 * Lets the driver review and change the extras on the active booking. The screen holds a list of
 * current extras with swipe-to-dismiss. When the office allows driver input, it also has a spinner
 * of office-defined extras, a value field and an add button. onCreate loads the active booking and
 * office settings, restores an edited list and a pending-request flag after recreation, and wires
 * views to helper listener classes that are given this activity. onResume and onPause add and
 * remove the booking listeners in pairs. onEventMainThread reacts to office updates by closing,
 * warning or refreshing the spinner and list. Most fields are package-private, within reach of
 * those helper classes in this package.
 */
package com.dorsavia.android.driver;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.event.OfficeUpdatedEvent;
import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.async.BookingStateListener;
import com.dorsavia.android.driver.async.BookingUpdateListener;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.async.OfficeManager;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.ExtraData;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.model.OfficeSettingsData;
import com.dorsavia.android.driver.database.OfficeStore;
import com.cylavik.util.Logger;
import com.cylavik.util.AppUtils;
import com.cylavik.util.Toasts;

import java.util.ArrayList;
import java.util.Locale;

public class ExtrasActivity extends BaseActivity {
    // Data
    BookingData booking;
    ActiveBookingManager bookingManager;

    OfficeSettingsData officeSettings;
    /**
     * Raw lists holding ExtraData, as the cast in countExtrasNamed shows: officeExtras is the
     * office catalog for the spinner, extras the booking's list being edited.
     */
    ArrayList officeExtras;
    ArrayList extras;

    /**
     * Set only through showSelectedExtra; null means nothing is selected and the value field is
     * hidden.
     */
    ExtraData selectedExtra;
    private ExtrasSpinnerAdapter extrasSpinnerAdapter;

    // Views
    EditText valueEdit;
    private TextView valueView;

    private ImageButton addNewButton;

    ExtrasListAdapter extrasListAdapter;

    DynamicListView extrasListView;

    /**
     * Keeps the "office updated" notice to one dialog per activity instance.
     */
    boolean officeUpdateNotified = false;
    /**
     * When true, onSaveInstanceState stores the edited list so it survives recreation. It is set
     * on restore and after an office update.
     */
    boolean extrasChanged = false;
    /**
     * Restored from saved state; while true, onResume locks the UI again.
     */
    boolean requestPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug("");

        bookingManager = ActiveBookingManager.getInstance(WebnetApplication.getInstance());
        // The booking comes from the active booking manager, not from the intent.
        booking = bookingManager.getActiveBooking();
        if (booking == null) {
            Logger.logError("no active booking available");
            finish();
            return;
        }

        // loadOfficeSettings has already finished the activity on failure; returning skips all
        // view setup.
        if (!loadOfficeSettings()) {return;}

        if (savedInstanceState != null) {
            // A restored list replaces the booking's own extras, and the changed flag is set again
            // so the next save keeps it.
            if (savedInstanceState.containsKey("extras")) {
                extras = savedInstanceState.getParcelableArrayList("extras");
                extrasChanged = true;

                Logger.logDebug("booking extras restored from savedInstanceState");
            }

            requestPending = savedInstanceState.getBoolean("request_pending",false);
        }

        if (extras == null) {
            extras = booking.getExtras();
        }


        // Setup views
        setContentView(R.layout.extras_list_fragment);
        getWindow().setGravity(Gravity.CENTER);

        // The spinner is built only when driver input is allowed at opening; otherwise
        // extrasSpinnerAdapter stays null, which onEventMainThread checks.
        if (officeSettings.isAllowDriverInputExtras()) {
            setViewVisible(R.id.extrasAddNewContainer, true);

            Spinner extrasSpinner = (Spinner) findViewById(R.id.extrasSpinner);

            OfficeData office = OfficeManager.getInstance(WebnetApplication.getInstance()).getOffice(booking.getOfficePk());
            if (office == null) {
                Logger.logError("should be able to load office object");
                finish();
                return;
            }

            officeExtras = office.getExtras();
            // An office with no catalog leaves nothing to add, so the screen shows an error toast
            // and closes.
            if (officeExtras == null || officeExtras.size() == 0) {
                Logger.logError("no extras specified by the office");

                Toasts.showError(R.string.extras_list_empty_notification);

                finish();
                return;
            }

            extrasSpinnerAdapter = new ExtrasSpinnerAdapter(this,this,R.id.extrasSpinnerTextView,officeExtras);
            extrasSpinnerAdapter.setDropDownViewResource(R.layout.spinner_list_entry);

            extrasSpinner.setAdapter(extrasSpinnerAdapter);
            extrasSpinner.setOnItemSelectedListener(new ExtrasSpinnerListener(this));
        } else {
            setViewVisible(R.id.extrasAddNewContainer, false);
        }

        // The value field starts hidden and disabled; showSelectedExtra enables it only for an
        // editable extra.
        valueEdit = (EditText) findViewById(R.id.extrasValueEdit);
        valueEdit.setText("");
        valueEdit.setEnabled(false);
        valueEdit.setVisibility(View.GONE);

        valueView = (TextView) findViewById(R.id.extrasValueView);
        valueView.setText("");

        addNewButton = (ImageButton) findViewById(R.id.extrasAddNewButton);
        addNewButton.setOnClickListener(new AddExtraClickListener(this));

        setViewVisible(R.id.extrasListContainer, true);

        // Shows the empty placeholder or the list, depending on whether the booking has extras at
        // opening.
        if (extras.size() > 0) {
            setViewVisible(R.id.extrasListEmpty, false);
            setViewVisible(R.id.extrasListView, true);
        } else {
            setViewVisible(R.id.extrasListEmpty, true);
            setViewVisible(R.id.extrasListView, false);
        }

        extrasListView = (DynamicListView) findViewById(R.id.extrasListView);

        extrasListAdapter = new ExtrasListAdapter(this,this,extras);
        // Wraps the list adapter in a scale-in animation with a 300 ms initial delay.
        ScaleInAnimationAdapter animationAdapter = new ScaleInAnimationAdapter(extrasListAdapter);
        animationAdapter.setAbsListView(extrasListView);
        animationAdapter.getViewAnimator().setInitialDelayMillis(300);

        extrasListView.setAdapter(animationAdapter);

        extrasListView.enableSwipeToDismiss(new ExtrasSwipeDismissListener(this));

        findViewById(R.id.dialog_button_confirm).setOnClickListener(new SaveExtrasClickListener(this));
        findViewById(R.id.dialog_button_cancel).setOnClickListener(new ExtrasCloseClickListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logDebug("");

        // Re-applies the UI lock after recreation while a request is still pending.
        if (requestPending) {
            lockUi(0);
        }

        if (bookingManager != null) {
            booking = bookingManager.getActiveBooking();
            // finish() does not return here, so the listeners below are still added and are
            // removed again by onPause.
            if (booking == null) {
                finish();
            }
            // Added on every resume, as onPause removes them.
            bookingManager.addBookingEventListener(bookingUpdateListener);
            bookingManager.addActiveBookingListener(bookingListener, 1);
        } else {
            Logger.logError("Should always have access to booking manager!");
        }
    }

    @Override
    public void onPause() {
        Logger.logDebug("");

        if (bookingManager != null) {
            // Removes both listeners before super.onPause, matching the pair added in onResume.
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

        // An unchanged list is not saved; onCreate then reloads it from the booking.
        if (extras != null && extrasChanged) {
            outState.putParcelableArrayList("extras",extras);
        }

        // Always saved, even when false.
        outState.putBoolean("request_pending",requestPending);
    }

    @Override
    public void onDestroy() {
        Logger.logDebug("");

        super.onDestroy();
    }

    /**
     * Subscribe to office updated event
     * @param event new office data received event
     */
    public void onEventMainThread(OfficeUpdatedEvent event) {
        // Updates for other offices are ignored.
        if (!event.getOfficePk().equals(booking.getOfficePk())) {
            // this is not of interest to us
            return;
        }

        // An event without an updated office closes the editor.
        if (!event.hasUpdatedOffice()) {
            Logger.logInfo("driver possibly removed from the fleet");

            // we can safely close the editor
            finish();

            // no need to process further
            return;
        }

        Logger.logDebug("Received new office settings.");

        // Replaces both settings and catalog before the checks below read them.
        officeSettings = event.getUpdatedOffice().getSettings();
        officeExtras = event.getUpdatedOffice().getExtras();
        // With the catalog emptied, a dialog wired to ExtrasDiscardClickListener is shown and the
        // list and spinner are not refreshed.
        if (officeExtras == null || officeExtras.size() == 0) {
            Logger.logError("All extras removed by the office");

            // create dialog
            ExtrasDiscardClickListener listener = new ExtrasDiscardClickListener(this);
            String officeName = event.getUpdatedOffice().getName();
            if (TextUtils.isEmpty(officeName)) {
                officeName = "???";
            }

            String msg = String.format(getString(R.string.extras_all_removed_fmt),officeName);

            createDialog(
                0,
                getString(R.string.generic_dialog_attention_title),
                msg,
                getString(R.string.dialog_button_ok),
                listener
            );

            // no need to further process
            return;
        }

        // With editing no longer allowed, the same message format is shown, but the dialog is
        // wired to ExtrasCancelClickListener instead.
        if (!officeSettings.isAllowDriverInputExtras()) {
            Logger.logError("Permission to edit extras removed");

            // create dialog
            ExtrasCancelClickListener listener = new ExtrasCancelClickListener(this);
            String officeName = event.getUpdatedOffice().getName();
            if (TextUtils.isEmpty(officeName)) {
                officeName = "???";
            }

            String msg = String.format(getString(R.string.extras_all_removed_fmt),officeName);

            createDialog(
                0,
                getString(R.string.generic_dialog_attention_title),
                msg,
                getString(R.string.dialog_button_ok),
                listener
            );

            // no need to further process
            return;
        }

        // Any other update shows the notice once; later updates only refresh.
        if (!officeUpdateNotified) {
            officeUpdateNotified = true;

            // create dialog
            ExtrasDismissFlagClickListener listener = new ExtrasDismissFlagClickListener(this);
            String officeName = event.getUpdatedOffice().getName();
            if (TextUtils.isEmpty(officeName)) {
                officeName = "???";
            }

            String msg = String.format(getString(R.string.office_updated_fmt),officeName);

            createDialog(
                0,
                getString(R.string.generic_dialog_attention_title),
                msg,
                getString(R.string.dialog_button_ok),
                listener
            );
        }

        // update the list
        extrasListAdapter.notifyDataSetChanged();

        // update the spinner, which exists only when editing was allowed at opening
        if (extrasSpinnerAdapter != null) {
            // Replaces the spinner contents with the new catalog.
            extrasSpinnerAdapter.clear();
            extrasSpinnerAdapter.addAll(officeExtras);
            extrasSpinnerAdapter.notifyDataSetChanged();
        }

        // Clears the selection, since the selected extra came from the old catalog; this hides the
        // value field.
        showSelectedExtra(null);
        // Marks the list so the next onSaveInstanceState keeps it.
        extrasChanged = true;
    }

    /**
     * Same lookup as the offer screen: reads the stored office for the driver id and booking
     * office pk, catches any exception, and finishes the activity before returning false.
     */
    public boolean loadOfficeSettings() {
        boolean readOfficeSettings = false;
        if(booking != null){
            try{
                String bookingOfficePk = booking.getOfficePk();
                OfficeStore officeStore = OfficeStore.getInstance(WebnetApplication.getInstance());

                long driverId = DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverId();

                officeSettings = officeStore.getByDriverIdAndPk(driverId, bookingOfficePk).getSettings();

                if (officeSettings != null){
                    readOfficeSettings = true;
                }
            } catch (Exception e){
                Logger.logError("Error in reading office settings, e="+e.getMessage());
                officeSettings = null;
            }
        }
        if (!readOfficeSettings) {
            Logger.logError("should have access to the office settings");
            finish();
        }
        return readOfficeSettings;
    }

    // Booking state listener
    private BookingStateListener bookingListener = new ExtrasStateListener(this);

    // Booking update listener (office)
    private BookingUpdateListener bookingUpdateListener = new ExtrasBookingUpdateListener(this);

    /**
     * Show extra
     * @param data selected extra data
     */
    void showSelectedExtra(ExtraData data) {
        // A null selection hides and disables the edit field and shows the read-only view. An
        // editable extra puts its price in the edit field; a fixed one shows it read-only. Prices
        // are formatted with the default locale and the booking currency.
        selectedExtra = data;

        if (selectedExtra == null) {
            Logger.logDebug("no item selected");

            valueEdit.setText("");
            valueEdit.setEnabled(false);
            valueEdit.setVisibility(View.GONE);

            valueView.setVisibility(View.VISIBLE);
        } else {
            Logger.logDebug("currently selected extra: " + selectedExtra.getName());

            // format price for display
            String value = AppUtils.formatPrice(Locale.getDefault(), selectedExtra.getValue(), booking.getCurrency());
            if (selectedExtra.isValueEditable()) {
                valueEdit.setText(value);
                valueEdit.setEnabled(true);
                valueEdit.setVisibility(View.VISIBLE);

                valueView.setVisibility(View.GONE);
            } else {
                valueView.setText(value);

                valueEdit.setEnabled(false);
                valueEdit.setVisibility(View.GONE);

                valueView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Count extras for the same type
     * @param name extra name
     * @return number of occurrences
     */
    int countExtrasNamed(String name) {
        // Counts by exact name match in a linear scan. For example, extras [A, B, A] and "A" give
        // 2; a null list gives 0.
        int count = 0;

        if (extras != null) {
            for (Object obj : extras) {
                ExtraData data = (ExtraData) obj;
                if (data.getName().equals(name)) {
                    count++;
                }
            }
        }

        return count;
    }
}
