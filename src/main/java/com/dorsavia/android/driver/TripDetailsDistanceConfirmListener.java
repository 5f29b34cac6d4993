/*
 * Submits the overrides, but when an edited distance is not yet confirmed it first requests a
 * distance/duration update. It also sets a flag so that BookingResponseListener submits once the
 * reply arrives.
 */
package com.dorsavia.android.driver;

import android.view.View;
import android.view.View.OnClickListener;

import com.cylavik.util.Logger;

class TripDetailsDistanceConfirmListener implements OnClickListener {

	final TripDetailsDialogActivity activity;
	
	TripDetailsDistanceConfirmListener(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}
	
	public void onClick(View v) {
		if (activity.distanceModNotConfirmed) {
			Logger.logDebug("having an unconfirmed distance, confirming it first");
			activity.requestCompleteAfterDistanceConfirm = true;
			activity.requestDistanceDurationUpdate();
		}
		else {
			activity.submitOverrides();
		}
	}
}
