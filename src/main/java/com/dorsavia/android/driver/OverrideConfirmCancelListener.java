/*
 * Handles Cancel on the completion confirm dialog by clearing the activity's finishPending flag,
 * which OverrideConfirmRunnable set before showing the dialog.
 */
package com.dorsavia.android.driver;

import android.content.DialogInterface;

class OverrideConfirmCancelListener implements DialogInterface.OnClickListener {
	
	final OverrideConfirmRunnable parent;
	
	OverrideConfirmCancelListener(OverrideConfirmRunnable parent) {
		this.parent = parent;
	}
	
	public void onClick(DialogInterface dialogInterface, int which) {
		parent.activity.finishPending = false;
	}
	
}
