/*
 * Dismisses the owning WrongPinDialogFragment when its OK button is pressed; the DialogInterface
 * argument is not used.
 */
package com.dorsavia.android.driver;

import android.content.DialogInterface;

class WrongPinDismissListener implements DialogInterface.OnClickListener {
	
	final WrongPinDialogFragment dialog;
	
	WrongPinDismissListener(WrongPinDialogFragment dialog) {
		this.dialog = dialog;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		this.dialog.dismiss();
	}
}
