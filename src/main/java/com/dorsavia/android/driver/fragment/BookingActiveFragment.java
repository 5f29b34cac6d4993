package com.dorsavia.android.driver.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.ExtrasActivity;
import com.dorsavia.android.driver.TripDetailsDialogActivity;
import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.async.BookingStateListener;
import com.dorsavia.android.driver.async.BookingUpdateListener;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.event.OfficeUpdatedEvent;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.LocationData;
import com.dorsavia.android.driver.model.OfficeSettingsData;
import com.cylavik.util.Logger;

import de.greenrobot.event.EventBus;

/**
 * Active booking with the passenger on board, i.e. phase: PASSENGER_ON_BOARD.
 */
public final class BookingActiveFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Shown only while the booking is in phase 40. refreshViews toggles it, and a click hides it
	 * straight away.
	 */
	private Button dropButton;
	private TextView dropoffAddressView;
	/** Opens the booking extras screen. */
	private Button extrasButton;
	/** The cached variant of the active booking object, could be outdated sometimes, be careful with it. */
	BookingData booking;
	/** Office settings, updated when new ones are received. */
	private OfficeSettingsData officeSettings;
	/** Call to server was made to complete the booking, so wait for the response and then open next screen. */
	boolean updatePending = false;

	/**
	 * Both listeners hold this fragment. They are registered in onResume, removed in onPause and
	 * dropped in onDestroy.
	 */
	private BookingStateListener stateListener = new BookingActiveStateListener(this);
	private BookingUpdateListener bookingListener = new BookingActiveUpdateListener(this);


	/**
	 * The booking passed here is only a starting value. onResume replaces it with the manager's
	 * active booking when that is not null.
	 */
	public static BookingActiveFragment newInstance(BookingData booking, OfficeSettingsData officeSettings) {
		BookingActiveFragment f = new BookingActiveFragment();
		Bundle args = new Bundle();
		args.putParcelable("booking", booking); // 1st shot, might be outdated later when ActiveBookingManager updated
		args.putParcelable("office_settings", officeSettings);
		f.setArguments(args);
		return f;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.booking_active_passenger_on_board_fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the pending flag so that a completion request sent before recreation keeps the
		// screen locked in onResume until the reply arrives.
		if (savedInstanceState != null) {
			updatePending = savedInstanceState.getBoolean("booking_update_pending_before_payment_summary", false);
		}

		Logger.logDebug("");
		booking = getArguments().getParcelable("booking");
		officeSettings = getArguments().getParcelable("office_settings");
	}

	@Override
	protected void initViews(View root) {
		dropButton = (Button) root.findViewById(R.id.button_drop);
		dropoffAddressView = (TextView) root.findViewById(R.id.dropoff_address);
		extrasButton = (Button) root.findViewById(R.id.button_extras);

		// click handling
		final int[] BUTTONS = {
				R.id.button_complete,
				R.id.button_drop,
				R.id.button_extras,
		};
		for (final int id : BUTTONS) {
			root.findViewById(id).setOnClickListener(this);
		}
	}


	@Override
	public void onResume() {
		super.onResume();

		Logger.logDebug("");
		// initialize state & UI
		final ActiveBookingManager instance = ActiveBookingManager.getInstance(app);
		if (instance != null) {
			instance.addActiveBookingListener(stateListener, 1);
			instance.addBookingEventListener(bookingListener);
			// A null active booking keeps the previous copy, so refreshViews still shows the last
			// known values.
			final BookingData activeBooking = instance.getActiveBooking();
			if (activeBooking != null) {
				booking = activeBooking;
			}
			// else let's wait until callbacks are received
			refreshViews();// continue with previous values if not received yet
		} else {
			Logger.logError("Should always have access to booking manager!");
		}

		// Registered after the booking listeners. onPause unregisters in the reverse order, before
		// calling super.
		EventBus.getDefault().register(this);

		if (updatePending) {
			// if update is pending, lock UI/activity back
			lockActivity();
		}
	}

	@Override
	public void onPause() {
		EventBus.getDefault().unregister(this);

		final ActiveBookingManager instance = ActiveBookingManager.getInstance(app);
		if (instance != null) {
			instance.removeBookingEventListener(bookingListener);
			instance.removeActiveBookingListener(stateListener);
		}
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(final Bundle state) {
		super.onSaveInstanceState(state);
		Logger.logDebug("");
		// Saving is needed only until the server response is received, then user is taken to next screen.
		state.putBoolean("booking_update_pending_before_payment_summary", updatePending);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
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
		officeSettings = event.getUpdatedOffice().getSettings();
		refreshViews();
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.button_complete:
				// Any driver override or device metering sends the driver to the trip details
				// dialog, and nothing is submitted from here.
				if (officeSettings != null && (officeSettings.isAllowDriverOverridePrice()
						|| officeSettings.isAllowDriverOverrideDistance()
						|| officeSettings.isAllowDriverOverrideDuration()
						|| officeSettings.isUseDeviceAsMeter())) {
					Intent intent = new Intent(app, TripDetailsDialogActivity.class);
					intent.putExtra("booking", booking);
					getActivity().startActivity(intent);
					break;
				}

				// submit the request
				updatePending = true;
				lockActivityUi(0); // lock the UI while waiting for the server response
				// Without office settings the update is still sent, just without saving extras.
				boolean saveExtras = false;
				if (officeSettings == null) {
					Logger.logError("Not having access to office settings");
				} else {
					saveExtras = officeSettings.isAllowDriverInputExtras();
				}
				ActiveBookingManager.getInstance(WebnetApplication.getInstance()).requestUpdate(booking, saveExtras);
				break;
			case R.id.button_drop:
				// The button is hidden without waiting for a callback. refreshViews shows it again
				// if the booking is still in phase 40.
				ActiveBookingManager.getInstance(WebnetApplication.getInstance())
						.requestPhaseChange(booking, 45, null);
				v.setVisibility(View.GONE);
				break;
			case R.id.button_extras:
				// booking must be non-null here. Extras open only when the office allows driver
				// extras and the booking is in progress.
				if (officeSettings != null && officeSettings.isAllowDriverInputExtras() && booking.isInProgress()) {
					Intent details = new Intent(app, ExtrasActivity.class);
					details.putExtra("booking", booking);
					startActivity(details);
				}
				break;
		}
	}

	/**
	 * A null booking skips the address and the drop button. Null settings leave the extras button
	 * as it was.
	 */
	final void refreshViews() {
		if (booking != null) {
			final LocationData dropoffLocation = booking.getDropoffLocation();
			if (dropoffLocation != null) {
				final String address = dropoffLocation.getAddress();
				// An empty address keeps whatever text the view already had. Only a missing
				// dropoff location shows the placeholder.
				if (!TextUtils.isEmpty(address)) {
					dropoffAddressView.setText(address);
				}
			} else {
				dropoffAddressView.setText(getString(R.string.booking_details_no_dropoff_location));
			}

			// the drop button is shown only in phase 40, the one phase 45 is allowed from
			if (booking.getPhase() != 40) {
				dropButton.setVisibility(View.GONE);
			} else {
				dropButton.setVisibility(View.VISIBLE);
			}
		}

		if (officeSettings != null) {
			if (officeSettings.isAllowDriverInputExtras()) {
				extrasButton.setVisibility(View.VISIBLE);
			} else {
				extrasButton.setVisibility(View.GONE);
			}
		}
	}
}
