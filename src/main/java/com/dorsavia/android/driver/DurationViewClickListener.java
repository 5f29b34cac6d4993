/*
 * Opens the duration picker preset to the booking's duration rounded to the nearest minute, or to
 * 0:00 when the booking has no duration.
 */
package com.dorsavia.android.driver;

import android.view.View;
import android.view.View.OnClickListener;

class DurationViewClickListener implements OnClickListener {
	final TripDetailsDialogActivity activity;
	
	DurationViewClickListener(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		int hour = 0; 
		int minute = 0;
		if (activity.booking.hasDuration()) {
			final int seconds = activity.booking.getDuration();
			hour = seconds / 3600;
			minute = (seconds - hour * 3600) / 60;
			// For example, 5430 s gives 1 h and (5430 - 3600) / 60 = 30 min, and the remaining 30
			// s round that up to 1 h 31 min.
			if (seconds % 60  >= 30) {
				minute += 1;
			}
			hour += minute / 60;
			minute %= 60;
		}
		activity.createDurationPicker(hour, minute).show(activity.getSupportFragmentManager(), "timePicker");
	}
}
