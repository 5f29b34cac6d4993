/*
 * PIN entry screen that masks up to four digits and returns an activity result to its caller.
 * onCreate reads the mode from the request_code extra and loads a profile for mode 1. It then
 * binds the digit, clear and cancel buttons, and binds OK only for a non-zero mode. OK in mode 1
 * checks the entry against the profile: a match finishes with RESULT_OK, and a mismatch shows a
 * dialog and wipes the entry.
 */
package com.dorsavia.android.driver;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.cylavik.util.Logger;
import com.cylavik.util.Toasts;

public class PinActivity extends BaseActivity implements OnClickListener {

	// ========== DECLARATIONS ========== //

	protected int requestMode = 0;

	protected DriverProfileData profile = null;
	protected String enteredPin = "";

	// ========== RESULT ========== //
	// builds the result intent returned to the caller
	protected Intent createResultIntent() {
		final Intent intent = new Intent();

		// The caller gets back the same mode it sent, and the profile, which is null outside mode
		// 1.
		intent.putExtra("request_code", requestMode);
		intent.putExtra("profile", profile);

		return intent;
	}

	// ========== LIFECYCLE ========== //

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle extras = getIntent().getExtras();
		// Without extras nothing is set up: no layout is set and no listeners are bound, an error
		// toast is shown, and the activity finishes.
		if (extras != null) {
			requestMode = extras.getInt("request_code", 0);
			switch (requestMode) {
				case 1:
					profile = extras.getParcelable("profile");
					break;
			}

			// set layout
			setContentView(R.layout.pin_activity);
			refreshPinDisplay();

			int[] ids = { R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3,
					R.id.button_4, R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8,
					R.id.button_9, R.id.button_cancel, R.id.button_clear };

			// Mode 0 leaves the OK button unbound, so a PIN can be typed but never submitted.
			if (requestMode != 0) {
				final int[] localIds = { R.id.button_ok };
				final int[] newIds = new int[ids.length + localIds.length];
				System.arraycopy(ids, 0, newIds, 0, ids.length);
				System.arraycopy(localIds, 0, newIds, ids.length, localIds.length);
				ids = newIds;
			}
			else {
				// it should NEVER happen!
				Logger.logError("Unknown mode: " + requestMode + ". Locking for good...");
			}

			for (final int id : ids)
				findViewById(id).setOnClickListener(this);

		}
		else {
			// it should NEVER happen!
			Logger.logError("OOPS. I am not sure what to do do. Crashing...");
			Toasts.showErrorText("OOPS. I am not sure what to do do. Crashing...");
			finish();
		}

	}

	/**
	 * Left empty, so this screen does nothing in resumeLock.
	 */
	@Override
	public void resumeLock() {
	}

	// ========== UTILS ========== //

	protected void refreshPinDisplay() {
		// One asterisk per entered digit, so "123" is shown as "***".
		String pin = "";
		for (int i = 0; i < enteredPin.length(); i++)
			pin += "*";
		final TextView tv = (TextView) findViewById(R.id.pin);
		tv.setText(pin);
	}

	protected void clearPin() {
		enteredPin = "";
		refreshPinDisplay();
	}

	protected void deleteLastDigit() {
		if (enteredPin.length() > 0) {
			enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
			refreshPinDisplay();
		}
	}

	protected void appendDigit(final String digit) {
		// Entry stops at four digits, so a fifth tap is ignored and nothing is redrawn. Only the
		// first character of digit is appended.
		if (enteredPin.length() < 4) {
			enteredPin += digit.substring(0, 1);
			refreshPinDisplay();
		}
	}

	// ========== ON BACK PRESSED LISTENER ========== //

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	// ========== ON CLICK LISTENERS ========== //

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.button_0:
				appendDigit("0");
				break;
			case R.id.button_1:
				appendDigit("1");
				break;
			case R.id.button_2:
				appendDigit("2");
				break;
			case R.id.button_3:
				appendDigit("3");
				break;
			case R.id.button_4:
				appendDigit("4");
				break;
			case R.id.button_5:
				appendDigit("5");
				break;
			case R.id.button_6:
				appendDigit("6");
				break;
			case R.id.button_7:
				appendDigit("7");
				break;
			case R.id.button_8:
				appendDigit("8");
				break;
			case R.id.button_9:
				appendDigit("9");
				break;
			case R.id.button_clear:
				// The clear button removes only the last digit; clearPin, which empties the whole
				// entry, is used only after a wrong PIN.
				deleteLastDigit();
				break;
			case R.id.button_ok:
				switch (requestMode) {
					case 1:
						// In mode 1 profile comes from the profile extra; how the PIN is compared
						// is left to DriverProfileData.
						if (profile.isPinEqual(enteredPin)) {
							setResult(RESULT_OK, createResultIntent());
							finish();
						}
						else {
							final DialogFragment dialog = WrongPinDialogFragment.newInstance();
							dialog.show(getSupportFragmentManager(), "dialog");
							clearPin();
						}
						break;
					default:
						Logger.logError("Unknown mode: " + requestMode);
						break;
				}
				break;
			case R.id.button_cancel:
				// Cancel returns the result intent along with RESULT_CANCELED, unlike
				// onBackPressed, which sets RESULT_CANCELED with no data.
				setResult(RESULT_CANCELED, createResultIntent());
				Logger.logError("cancel PLAY SOUND!");
				finish();
				break;
			default:
				break;
		}
	}
}
