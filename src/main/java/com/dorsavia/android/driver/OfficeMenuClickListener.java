/*
 * Dispatches taps on the office menu buttons of OfficeMenuActivity. One button starts
 * OfficeSearchActivity; the others show a request list chosen by a stage number.
 */
package com.dorsavia.android.driver;

import android.view.View;
import android.view.View.OnClickListener;

import com.ridehail.driver.R;
import com.cylavik.util.ActivityLauncher;

class OfficeMenuClickListener implements OnClickListener {

	final OfficeMenuActivity activity;
	
	OfficeMenuClickListener(OfficeMenuActivity activity) {
		this.activity = activity;
	}

	/**
	 * Join opens the search screen sliding up. The other three buttons pass 0 (hunting), 2
	 * (joined) or 1 (joining) to showRequestList.
	 */
	public void onClick(View view) {
		// A view id that matches none of the four cases is ignored.
		switch (view.getId()) {
			case R.id.button_join:
				ActivityLauncher.start(activity, OfficeSearchActivity.class);
				// The transition override comes right after the start so that it applies to this
				// launch.
				activity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
				break;
			case R.id.button_office_hunting:
				activity.showRequestList(0);
				break;
			case R.id.button_office_joined:
				activity.showRequestList(2);
				break;
			case R.id.button_office_joining:
				activity.showRequestList(1);
				break;
		}
	}
}
