/*
 * Shows a wrong-PIN alert with a title, a message and a single OK button. newInstance just returns
 * a new fragment, and the button's WrongPinDismissListener dismisses this fragment itself.
 */
package com.dorsavia.android.driver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ridehail.driver.R;

public class WrongPinDialogFragment extends DialogFragment {

	public static WrongPinDialogFragment newInstance() {
		return new WrongPinDialogFragment();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle b) {
		return new AlertDialog.Builder(getActivity())
           .setTitle(R.string.pin_wrong_pin_title)
           .setMessage(R.string.pin_wrong_pin_message)
           .setPositiveButton(R.string.dialog_button_ok, new WrongPinDismissListener(this))
           .create();
	}
}
