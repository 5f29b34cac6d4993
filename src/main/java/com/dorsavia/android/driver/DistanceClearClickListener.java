package com.dorsavia.android.driver;

import android.view.View;
import android.view.View.OnClickListener;

import com.ridehail.driver.R;
import com.cylavik.util.AppUtils;

class DistanceClearClickListener implements OnClickListener {

	final TripDetailsDialogActivity activity;
	
	DistanceClearClickListener(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Clears the entered distance and marks it overridden. The unit label follows AppUtils's
	 * metric setting and otherwise shows miles.
	 */
	public void onClick(View v) {
		String miles = activity.getString(R.string.units_distance_miles);
		String unit = AppUtils.usesMetricUnits() ? activity.getString(R.string.units_distance_km) : miles;
		
		activity.distanceInput.setText("");
		activity.distanceUnitView.setText(unit);
		activity.distanceOverridden = true;
	}
}
