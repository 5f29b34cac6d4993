package com.dorsavia.android.driver;

import android.view.View;
import android.view.View.OnFocusChangeListener;

class DistanceFieldFocusListener implements OnFocusChangeListener {

	final TripDetailsDialogActivity activity;
	
	DistanceFieldFocusListener(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}
	
    public void onFocusChange(View v, boolean hasFocus) {
    	// Calls requestDistanceDurationUpdate when focus leaves the distance field, not when it
    	// arrives.
    	if (!hasFocus) {
   			activity.requestDistanceDurationUpdate();
    	}
    }
}
