/*
 * Shows an incoming booking offer and lets the driver accept or decline it before a countdown runs
 * out. The screen shows pickup details, the distance from the driver's current location and,
 * unless the office hides it, the fare. onCreate reads the booking from the launching intent and
 * reads office settings through loadOfficeSettings. It then starts two timers: countdownRunnable
 * on uiHandler and the accept button's own countdown, which reports expiry to timeoutListener.
 * Accept and decline follow the same order: stop the countdowns, lock the UI, then hand the
 * booking, a reason and the seconds left to AcceptBookingTask or DeclineBookingTask. onDestroy
 * removes the runnable and releases the application wake lock.
 */
package com.dorsavia.android.driver;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.helper.LocationFix;
import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.model.OfficeSettingsData;
import com.dorsavia.android.driver.database.OfficeStore;
import com.dorsavia.android.driver.geo.BookingDistanceFormatter;
import com.cylavik.util.Logger;
import com.cylavik.util.AppUtils;
import com.cylavik.widget.TimeoutButton;
import com.cylavik.widget.TimeoutListener;

import java.util.Locale;

import me.grantland.widget.AutofitHelper;

public class BookingOfferActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Created in onCreate and used to post countdownRunnable; the same instance must be used to
	 * remove it, which acceptBooking, declineBooking and onDestroy all do.
	 */
	protected Handler uiHandler;
	protected DriverProfileData driverProfile;
	protected ActiveBookingManager bookingManager;
	protected BookingData booking;


    private TimeoutButton okButton;
    private TextView offerAcceptLabel;
    TextView secondsLeftView;
	private TimeoutButton cancelButton;
    private TextView offerDeclineLabel;

    /**
     * Set on the first button click; nothing in this class sets it back to false, so a second tap
     * never starts a second accept or decline task.
     */
    boolean clickHandled = false;
	private OfficeSettingsData officeSettings = null;
	
	/**
	 * Defaults to false, so the fare is shown whenever the office settings cannot be read.
	 */
	private boolean hideFareForDriver = false;
	
	/**
	 * Read the settings of the booking's office. Set if correctly read
	 * @return True if successful, false otherwise.
	 */
	public boolean loadOfficeSettings() {
		// Looks up the stored office for the current driver id and the booking's office pk, then
		// takes its settings. Any exception is caught and leaves officeSettings null. On every
		// failure path the activity is finished before false is returned.
		boolean readOfficeSettings = false;
		if(booking != null){
			try{
				String bookingOfficePk = booking.getOfficePk();
				OfficeStore officeStore = OfficeStore.getInstance(WebnetApplication.getInstance());
				long driverId = DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverId();
				// If the store returns no office, calling getSettings throws a
				// NullPointerException, which the catch below turns into a false result.
				officeSettings = officeStore.getByDriverIdAndPk(driverId, bookingOfficePk).getSettings();
				if (officeSettings != null){
					readOfficeSettings = true;
				}
			} catch (Exception e){
				Logger.logError("Error in reading office settings, e="+e.getMessage());
				officeSettings = null;
			}
		}
		// Reached with false when booking is null, the lookup threw, or the settings were null.
		if (!readOfficeSettings) {
			Logger.logError("should have access to the office settings");
			finish();
		}
		return readOfficeSettings;
	}


    @Override
    protected boolean isBackEnabled() {
        return false;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		uiHandler = new Handler();
		driverProfile = DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverProfile();
		bookingManager = ActiveBookingManager.getInstance(WebnetApplication.getInstance());

		Bundle extras = getIntent().getExtras();
		// The offered booking arrives as a Parcelable under the key "booking"; every view filled
		// below reads from it.
		booking = extras.getParcelable("booking");

		setContentView(R.layout.booking_offer_activity);

        okButton = (TimeoutButton) findViewById(R.id.button_ok);
        okButton.setOnClickListener(this);

        offerAcceptLabel = (TextView) findViewById(R.id.label_offer_accept);

        secondsLeftView = (TextView) findViewById(R.id.text_seconds_left);
		// The seconds-left label starts empty.
		secondsLeftView.setText("");

        cancelButton = (TimeoutButton) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);


        offerDeclineLabel = (TextView) findViewById(R.id.label_offer_decline);


		// The offer is shown only when the lock is off and a driver profile is cached.
		// Otherwise the activity closes.
		if (!isLockActive() && driverProfile != null) {
			// The distance row is shown only when both a location fix and a location inside it
			// exist; otherwise the row is hidden.
			LocationFix tracker = WebnetApplication.getLocationHelper().getLocationFix();
			if (tracker != null && tracker.getLocation() != null) {
				// Formats the distance between the pickup point and the driver's current latitude
				// and longitude.
				showMessage(R.id.distance_to_pickup,
						BookingDistanceFormatter.formatDistance(booking.getPickupLocation().toLatLng(),
								new LatLng(tracker.getLocation().getLatitude(), tracker.getLocation()
										.getLongitude())));
				setViewVisibility(R.id.distance_to_pickup, View.VISIBLE);
			} else {
				setViewVisibility(R.id.distance_to_pickup, View.GONE);
			}

			showMessage(R.id.pickup_time,
					AppUtils.formatDateTime(booking.getPickupTime()));
			// Fills the pickup_time_diff format string with the time between now and the pickup as
			// formatted by AppUtils.
			showMessage(R.id.time_to_pickup, String.format(
					getString(R.string.booking_offer_pickup_time_diff),
					AppUtils.formatTimeDiff(booking.getPickupTime())));

			showMessage(R.id.pickup_address, booking.getPickupLocation().getAddress());

			// Check if we have a pickup zip string
			if ("".equals(booking.getPickupLocation().getPostcode().trim())) {
				setViewVisibility(R.id.pickup_zip, View.GONE);
			} else {
				showMessage(R.id.pickup_zip, booking.getPickupLocation().getPostcode());
			}

			// read and set the flag for hide offer fare for driver, from office settings
			if (( loadOfficeSettings() && officeSettings != null)) {
				hideFareForDriver = officeSettings.isHideBookingOfferFare();
				Logger.logDebug("[BookingOfferActivity] retrieved mHideBookingOfferFareForDriver = "+ hideFareForDriver);
			} else {
				Logger.logError("[BookingOfferActivity] Not having access to office settings");
			}
			if (!hideFareForDriver) {
				showMessage(R.id.price,
						booking.formatPrice(Locale.getDefault()));
			} else {
				// A hidden fare blanks the price text instead of hiding its view.
				showMessage(R.id.price, "");
			}
			showMessage(R.id.caboffice_name, booking.getOfficeName());

			// Starts the seconds-left loop on the main thread; it stays posted until accept,
			// decline or onDestroy removes it.
			uiHandler.post(countdownRunnable);

			// setup accept button
			int timeoutValue = booking.getTimeout();
			// The booking timeout is both the maximum and the starting value, so the button starts
			// full and counts down. For example, a timeout of 30 gives max 30 and value 30. Expiry
			// goes to timeoutListener.
			okButton.setMaxValue(timeoutValue);
			okButton.setValue(timeoutValue);
			okButton.setOnTimeoutListener(timeoutListener);
			okButton.start();


			// Autofit only adjusts text sizing, so a failure here is logged and the offer stays
			// usable.
			try {
				AutofitHelper.create(offerAcceptLabel);
				AutofitHelper.create(secondsLeftView);
				AutofitHelper.create(offerDeclineLabel);
			} catch (Exception e) {
				Logger.logError("failed to create autofit textview");
			}
		} else {
			// Reached when the lock is active or no driver profile is cached; the offer is not
			// shown.
			Logger.logInfo("App is locked. Queuing only...");
			finish();
		}

	}

    /**
     * Field initializers run when the instance is constructed, before onCreate, so both objects
     * already exist when onCreate posts and registers them. Each one is given this activity.
     */
    protected Runnable countdownRunnable = new CountdownRunnable(this);
    protected TimeoutListener timeoutListener = new BookingOfferCountdownListener(this);


	@Override
	public void onDestroy() {
		// The pending tick is removed before teardown so it cannot fire against a destroyed
		// activity.
		uiHandler.removeCallbacks(countdownRunnable);
		super.onDestroy();

		// release the wake lock
		WebnetApplication.getInstance().releaseWakeLock();
		
		//Make sure pointers will be freed
		countdownRunnable = null;
		timeoutListener = null;
	}

	@Override
	public void onClick(View v) {
		// Only the first click acts.
		if (!clickHandled) {
			clickHandled = true;

			switch (v.getId()) {
			case R.id.button_ok:
				// accept with the seconds left on the button
                okButton.stop();
				// The button is stopped first so the value read is frozen. For example, a tap with
				// 12 of 30 seconds left sends secondsLeft 12.
				acceptBooking("user-accept", okButton.getValue());
				break;
			// Every button other than OK, which in this layout is cancelButton, declines. It
			// reports the seconds left on okButton, the button whose countdown was started.
			default:
				// any other button declines with the seconds left on the button
                okButton.stop();
                declineBooking("user-decline", okButton.getValue());
				break;
			}
		}
	}

	/**
	 * Removes the countdown and stops the button before locking the UI and running
	 * AcceptBookingTask in the background with the booking, reason and seconds left.
	 */
	protected void acceptBooking(String reason, int secondsLeft) {
		uiHandler.removeCallbacks(countdownRunnable);
		Logger.logDebug("doOk - accepting");
		okButton.stop();
		lockUiWithDefaultDelay();

        AppUtils.execute(new AcceptBookingTask(this,booking,reason,secondsLeft));
	}

	/**
	 * Cancel the current Booking Offer
	 */
	protected void declineBooking(String reason, int secondsLeft) {
		// Same order as acceptBooking, ending in DeclineBookingTask.
		uiHandler.removeCallbacks(countdownRunnable);

        okButton.stop();
		Logger.logDebug("doCancel - declining");
		lockUiWithDefaultDelay();
        AppUtils.execute(new DeclineBookingTask(this,booking,reason,secondsLeft));
	}
}
