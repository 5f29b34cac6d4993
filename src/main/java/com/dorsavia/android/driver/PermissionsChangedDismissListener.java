/*
 * Click listener that lets the trip details dialog's permissions-changed notice appear again, by
 * clearing its shown flag.
 */
package com.dorsavia.android.driver;

import android.view.View;
import android.view.View.OnClickListener;

class PermissionsChangedDismissListener implements OnClickListener {

	final TripDetailsDialogActivity activity;
	
	PermissionsChangedDismissListener(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}

	/**
	 * Only clears permissionsChangedShown and resets no field values.
	 */
	public void onClick(View v) {
		activity.permissionsChangedShown = false;
	}
}
