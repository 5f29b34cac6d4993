/*
 * Closes the trip details screen on a click by finishing the activity, without submitting or
 * confirming anything.
 */
package com.dorsavia.android.driver;

import android.view.View;
import android.view.View.OnClickListener;

class TripDetailsCloseListener implements OnClickListener {

	final TripDetailsDialogActivity activity;
	
	TripDetailsCloseListener(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.finish();
	}
}
