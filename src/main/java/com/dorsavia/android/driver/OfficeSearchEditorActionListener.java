package com.dorsavia.android.driver;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

class OfficeSearchEditorActionListener implements OnEditorActionListener {

	final OfficeSearchActivity activity;
	
	OfficeSearchEditorActionListener(OfficeSearchActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Searches on the IME search action, or on a hardware Enter (IME_NULL) only at key down so one
	 * press runs once. Returns what startSearch returns.
	 */
	public boolean onEditorAction(TextView view, int actionId,
			KeyEvent event) {
		boolean retVal = false;
		
		switch(actionId) {
		case EditorInfo.IME_ACTION_SEARCH:
			retVal = activity.startSearch();
			break;
		case EditorInfo.IME_NULL:
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					retVal = activity.startSearch();
				}
			}
			break;
		}
		
		return retVal;
	}

}
