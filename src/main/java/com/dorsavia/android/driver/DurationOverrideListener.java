/*
 * Takes the hours and minutes chosen in the duration picker and stores them on the booking as an
 * overridden duration in seconds. It then shows the formatted value and asks the activity for a
 * distance/duration update.
 */
package com.dorsavia.android.driver;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.cylavik.util.Logger;

class DurationOverrideListener implements TimePickerDialog.OnTimeSetListener {

	final TripDetailsDialogActivity activity;
	
	DurationOverrideListener(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}

	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		activity.durationOverridden = true;
		// For example, 1 h 25 min gives 3600 + 1500 = 5100 seconds.
		activity.booking.setOverriddenDuration(hourOfDay * 60 * 60 + minute * 60);
		Logger.logDebug("Duration overridden to " + hourOfDay + "h " + minute + "min");
		activity.durationView.setText(activity.booking.formatDuration());
		activity.requestDistanceDurationUpdate();
	}
}
