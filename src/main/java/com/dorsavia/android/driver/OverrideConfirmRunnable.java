/*
 * Sets the activity's finishPending flag and, when an active booking exists, shows a confirm
 * dialog with the booking's price in the default locale. OK is wired to OverrideConfirmOkListener
 * and Cancel to OverrideConfirmCancelListener, and both clear finishPending again.
 */
package com.dorsavia.android.driver;

import android.content.DialogInterface;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.core.WebnetApplication;

import helpers.AlertHelper;

import java.util.Locale;

class OverrideConfirmRunnable implements Runnable {
	
	final TripDetailsDialogActivity activity;
					
	OverrideConfirmRunnable(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.finishPending = true;
		// Without an active booking no dialog appears and finishPending stays set, because neither
		// listener ever runs.
		if (ActiveBookingManager.getInstance(WebnetApplication.getAppInstance()).hasActiveBooking()) {
			final DialogInterface.OnClickListener okListener = new OverrideConfirmOkListener(this);
			final DialogInterface.OnClickListener cancelListener = new OverrideConfirmCancelListener(this);
			AlertHelper.showAlert(
				activity,
				activity.getString(R.string.override_confirm_alert),
				activity.booking.formatPrice(Locale.getDefault()),
				R.drawable.ic_error_indicator,
				activity.getString(R.string.dialog_button_ok),
				okListener,
				null,
				null,
				activity.getString(R.string.dialog_button_cancel),
				cancelListener
			);
		}
	}
}
