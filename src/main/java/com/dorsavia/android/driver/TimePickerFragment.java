package com.dorsavia.android.driver;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a 24-hour time picker for entering a duration, starting at the given hour and minute.
 */
class TimePickerFragment extends DialogFragment {

	final TripDetailsDialogActivity activity;
	final TimePickerDialog.OnTimeSetListener listener;
	final int hour;
	final int minute;
	
	TimePickerFragment(TripDetailsDialogActivity activity, TimePickerDialog.OnTimeSetListener listener, int hour, int minute) {
		super();
		this.activity = activity;
		this.listener = listener;
		this.hour = hour;
		this.minute = minute;
	}
	
	@Override  
	public Dialog onCreateDialog(Bundle savedInstanceState){
		return new TimePickerDialog(this.activity, this.listener, this.hour, this.minute, true);
	}

}
