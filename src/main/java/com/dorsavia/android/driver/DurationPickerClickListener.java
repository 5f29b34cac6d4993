/*
 * Opens the duration picker preset to the booking's duration rounded to the nearest minute, or to
 * 0:00 when the booking has no duration.
 */
package com.dorsavia.android.driver;

import android.view.View;
import android.view.View.OnClickListener;

class DurationPickerClickListener implements OnClickListener {

	final TripDetailsDialogActivity activity;
	
	DurationPickerClickListener(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		int hour = 0; 
		int minute = 0;
		if (activity.booking.hasDuration()) {
			final int seconds = activity.booking.getDuration();
			hour = seconds / 3600;
			minute = (seconds - hour * 3600) / 60;
			// Half a minute or more rounds up and the carry moves into hours: 3599 s gives 0 h 59
			// min, the 59 s add one to make 60, and that becomes 1 h 0 min.
			if (seconds % 60  >= 30) {
				minute += 1;
			}
			hour += minute / 60;
			minute %= 60;
		}
		activity.createDurationPicker(hour, minute).show(activity.getSupportFragmentManager(), "timePicker");
	}
}
