package com.dorsavia.android.driver;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a 24-hour time picker for entering a duration, starting at the given hour and minute.
 */
public class TimePickerFragment extends DialogFragment {

	final TripDetailsDialogActivity activity;
	final TimePickerDialog.OnTimeSetListener listener;
	final int hour;
	final int minute;

	/** Used by the framework when it re-creates the picker, e.g. after a rotation. */
	public TimePickerFragment() {
		this(null, null, 0, 0);
	}
	
	TimePickerFragment(TripDetailsDialogActivity activity, TimePickerDialog.OnTimeSetListener listener, int hour, int minute) {
		super();
		this.activity = activity;
		this.listener = listener;
		this.hour = hour;
		this.minute = minute;
	}
	
	@Override  
	public Dialog onCreateDialog(Bundle savedInstanceState){
		// A re-created picker belongs to the new activity; the dialog's saved state brings back
		// the time.
		if (this.activity == null) {
			TripDetailsDialogActivity current = (TripDetailsDialogActivity) getActivity();
			return new TimePickerDialog(current, new DurationOverrideListener(current), 0, 0, true);
		}
		return new TimePickerDialog(this.activity, this.listener, this.hour, this.minute, true);
	}

}
