/*
 * Opens one detail screen chosen by the integer "type" extra. Type 1 wraps the "message"
 * parcelable in a MessageFragment; type 2 wraps the "event" parcelable in an EventFragment. Any
 * other type, or no extras at all, shows an error toast and closes.
 */
package com.dorsavia.android.driver;

import android.os.Bundle;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.fragment.EventFragment;
import com.dorsavia.android.driver.fragment.MessageFragment;
import com.cylavik.util.Toasts;

public class DetailViewerActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_viewer_activity);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getInt returns 0 when "type" is absent, which falls through to the default branch.
			int type = extras.getInt("type");
			switch (type) {
				case 1:
					// show the message details in a message fragment view
					MessageFragment messageFragment = new MessageFragment();
					
					Bundle messageFragmentData = new Bundle();
					// The fragment receives only this one parcelable, under the same key, not the
					// whole extras bundle.
					messageFragmentData.putParcelable("message", extras.getParcelable("message"));
					
					messageFragment.setArguments(messageFragmentData);
					
					showFragmentOptionalBack(messageFragment, false);
					break;
				case 2:
					// show the event detail in a event fragment view
					EventFragment eventFragment = new EventFragment();
					
					Bundle eventFragmentData = new Bundle();
					eventFragmentData.putParcelable("event", extras.getParcelable("event"));
					
					eventFragment.setArguments(eventFragmentData);
					
					showFragmentOptionalBack(eventFragment, false);
					break;
				default:
					Toasts
							.showErrorText("Details Viewer: unknow data type");
					// finish
					finish();
					break;
			}
		} else {
			Toasts.showErrorText("Unknown type");
			// finish
			finish();
		}
	}
}
