/*
 * Shows the payment method, account name, price and meter rows of the active booking, and lets the
 * driver continue towards completion. On resume it registers a state listener and an update
 * listener with ActiveBookingManager and subscribes to the EventBus. It then takes the manager's
 * active booking, reloads office settings from OfficeStore and refreshes the views; on pause it
 * removes all three registrations again. Pressing continue either opens TripDetailsDialogActivity,
 * when the office allows driver overrides or device metering, or requests phase 100 and locks the
 * activity. The completeRequestPending flag is shared with PaymentSummaryStateListener and kept
 * across recreation in the saved state, and it keeps the activity locked until updates stop.
 */
package com.dorsavia.android.driver.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.TripDetailsDialogActivity;
import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.async.BookingStateListener;
import com.dorsavia.android.driver.async.BookingUpdateListener;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.database.OfficeStore;
import com.dorsavia.android.driver.event.OfficeUpdatedEvent;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.OfficeSettingsData;
import com.dorsavia.android.driver.model.PaymentMethod;
import com.cylavik.util.Logger;

import de.greenrobot.event.EventBus;

import java.util.Locale;

/**
 * Shows the payment summary of the active booking before it is completed.
 */
public final class PaymentSummaryFragment extends BaseFragment
        implements View.OnClickListener {

    /**
     * These views are set in initViews and dereferenced by refreshViews, so refreshViews must only
     * run after initViews.
     */
    TextView paymentMethodView;
    View accountContainer;
    TextView accountNameView;
    View amountContainer;
    TextView amountView;

    /** Shown only when the device is used as meter. */
    View distanceContainer;
    /** Shown only when the device is used as meter. */
    View durationContainer;
    /** Always hidden on this screen. */
    Button extrasButton;

    /** The cached variant of the active booking object, could be outdated sometimes, be careful with it. */
    BookingData booking;
    /** Office settings, reloaded on resume and when new ones are received. */
    private OfficeSettingsData officeSettings;

    /** If request to complete booking is sent to the server. */
    boolean completeRequestPending = false;

    /**
     * Each listener keeps a reference to this fragment and is registered only between onResume and
     * onPause.
     */
    private BookingStateListener stateListener = new PaymentSummaryStateListener(this);
    private BookingUpdateListener bookingListener = new PaymentSummaryUpdateListener(this);


    /**
     * Both bundle keys are read back in onCreate. The booking is only a starting value, replaced
     * in onResume by the manager's active booking.
     */
    public static PaymentSummaryFragment newInstance(BookingData data, OfficeSettingsData officeSettings) {
        PaymentSummaryFragment f = new PaymentSummaryFragment();
        Bundle args = new Bundle();
        args.putParcelable("booking", data); // 1st shot, might be outdated later when ActiveBookingManager updated
        args.putParcelable("office_settings", officeSettings);
        f.setArguments(args);
        return f;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.booking_active_payment_summary;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logDebug("");
        if (savedInstanceState != null) {
            // If the key is absent, the flag stays false, which matches onSaveInstanceState
            // skipping the write when nothing was pending.
            completeRequestPending = savedInstanceState.getBoolean("complete_request_pending", false);
        }

        booking = getArguments().getParcelable("booking");
        officeSettings = getArguments().getParcelable("office_settings");
    }

    @Override
    public void initViews(View root) {
        paymentMethodView = (TextView) root.findViewById(R.id.booking_payment_method);
        accountContainer = root.findViewById(R.id.booking_account_container);
        accountNameView = (TextView) root.findViewById(R.id.booking_account_name);
        amountContainer = root.findViewById(R.id.booking_amount_container);
        amountView = (TextView) root.findViewById(R.id.booking_amount);

        distanceContainer = root.findViewById(R.id.booking_distance_container);
        durationContainer = root.findViewById(R.id.booking_duration_container);
        extrasButton = (Button) root.findViewById(R.id.button_extras);

        // click handling
        final int[] BUTTONS = {
                R.id.button_continue,
        };
        for (final int id : BUTTONS) {
            root.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.logDebug("");
        final ActiveBookingManager instance = ActiveBookingManager.getInstance(app);
        if (instance != null) {
            instance.addBookingEventListener(bookingListener);
            instance.addActiveBookingListener(stateListener, 1);
            // This replaces the argument booking even with null. With null, refreshViews skips the
            // booking rows and loadOfficeSettings keeps the current settings.
            booking = instance.getActiveBooking();
            // When booking is non-null, this overrides the settings passed in the arguments with
            // the stored ones, or with null if the lookup fails.
            loadOfficeSettings();
            refreshViews();
        } else {
            Logger.logError("Should always have access to booking manager!");
        }

        EventBus.getDefault().register(this);

        // After recreation with a pending request, this locks again so the driver cannot act until
        // PaymentSummaryStateListener sees updates stop.
        if (completeRequestPending) {
            // if pending, lock UI/activity back
            lockActivity();
        }
    }

    @Override
    public void onPause() {
        // Undoes every registration made in onResume, so no EventBus or manager callback reaches
        // the fragment while it is paused.
        EventBus.getDefault().unregister(this);

        final ActiveBookingManager instance = ActiveBookingManager.getInstance(app);
        if (instance != null) {
            instance.removeActiveBookingListener(stateListener);
            instance.removeBookingEventListener(bookingListener);
        } else {
            Logger.logError("Should always have access to booking manager!");
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        Logger.logDebug("");
        // The key is written only when true, because onCreate already defaults it to false.
        if (completeRequestPending) {
            // recover on restart of the activity so the pending request is still handled
            state.putBoolean("complete_request_pending", completeRequestPending);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the listener references; onPause, which always runs before onDestroy, has already
        // removed them from the manager.
        stateListener = null;
        bookingListener = null;
    }

    /**
     * Receives the updated office settings.
     */
    public void onEventMainThread(final OfficeUpdatedEvent event) {
        Logger.logDebug("Received new office settings.");
        if (!event.hasUpdatedOffice()) {
            // keep currently loaded settings untouched
            return;
        }
        // These settings last until the next onResume reloads them from OfficeStore.
        officeSettings = event.getUpdatedOffice().getSettings();
        refreshViews();
    }

    /**
     * Loads the office settings for current booking, reading from the office store.
     *
     * @return true if the office settings were found, false otherwise.
     */
    public boolean loadOfficeSettings() {
        boolean loaded = false;
        // With no booking, officeSettings keeps its previous value, but the method still returns
        // false.
        if (booking != null) {
            try {
                String officePk = booking.getOfficePk();
                OfficeStore officeStore = OfficeStore.getInstance(app);

                long driverId = DriverStateManager.getInstance(app).getDriverId();
                // If the lookup throws, or returns null so that getSettings throws, the catch sets
                // officeSettings to null and the method returns false.
                officeSettings = officeStore.getByDriverIdAndPk(driverId, officePk).getSettings();
                if (officeSettings != null) {
                    loaded = true;
                }
            } catch (final Exception e) {
                Logger.logError("Error in reading office settings, e=" + e.getMessage());
                officeSettings = null;
            }
        }
        if (!loaded) {
            Logger.logError("should have access to the office settings");
        }
        return loaded;
    }

    final void refreshViews() {
        if (booking != null) {
            // Any payment method not matched below keeps the "other" label.
            int stringId = R.string.payment_method_other;

            switch (booking.getPaymentMethod()) {
                case ACCOUNT:
                    stringId = R.string.payment_method_account;
                    break;
                case CARD:
                    stringId = R.string.payment_method_card;
                    break;
                case CASH:
                    stringId = R.string.payment_method_cash;
                    break;
                default:
                    break;
            }
            paymentMethodView.setText(getString(stringId));

            // The account row is shown only for ACCOUNT; for CARD or CASH, for example, it is
            // hidden.
            if (booking.getPaymentMethod().equals(PaymentMethod.ACCOUNT)) {
                accountContainer.setVisibility(View.VISIBLE);
                accountNameView.setText(booking.getAccountName());
            } else {
                accountContainer.setVisibility(View.GONE);
            }

            // The amount row is hidden when the booking has no price, rather than showing an empty
            // amount.
            if (booking.hasPrice()) {
                amountContainer.setVisibility(View.VISIBLE);
                amountView.setText(booking.formatPrice(Locale.getDefault()));
            } else {
                amountContainer.setVisibility(View.GONE);
            }
        }
        // With null settings, the meter rows and the extras button keep the visibility they
        // already had.
        if (officeSettings != null) {
            if (officeSettings.isUseDeviceAsMeter()) {
                distanceContainer.setVisibility(View.VISIBLE);
                durationContainer.setVisibility(View.VISIBLE);
            } else {
                distanceContainer.setVisibility(View.GONE);
                durationContainer.setVisibility(View.GONE);
            }

            extrasButton.setVisibility(View.GONE);
        }
    }

    /** Request state change to completed. */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_continue:
                // Example: with only isUseDeviceAsMeter true, the trip details dialog opens and no
                // phase change is requested. With all four flags false, or with null settings,
                // phase 100 is requested.
                if (officeSettings != null && (officeSettings.isAllowDriverOverridePrice()
                        || officeSettings.isAllowDriverOverrideDistance()
                        || officeSettings.isAllowDriverOverrideDuration()
                        || officeSettings.isUseDeviceAsMeter())) {
                    Logger.logError("Shouldn't be here after booking flow change, should go via Review Booking Details dialog instead of Payment Summary.");
                    Intent intent = new Intent(app, TripDetailsDialogActivity.class);
                    intent.putExtra("booking", booking);
                    getActivity().startActivity(intent);
                    break;
                }

                // submit the request
                ActiveBookingManager.getInstance(WebnetApplication.getInstance())
                        .requestPhaseChange(booking, 100, null);
                // PaymentSummaryStateListener.onUpdatesStopped clears this flag and unlocks. Until
                // then, onSaveInstanceState carries it across recreation.
                completeRequestPending = true;
                lockActivity();
                break;
        }
    }
}
