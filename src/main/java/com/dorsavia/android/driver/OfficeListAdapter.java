/*
 * Shows the offices found by a search as a list of names and opens OfficeDetailsActivity for the
 * tapped entry. The adapter keeps its own reference to the list it was built with and reads
 * entries from it. Each row view's tag stores the row's position, so the one shared click handler
 * can find the office.
 */
package com.dorsavia.android.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.OfficeData;
import com.cylavik.util.ActivityLauncher;
import com.cylavik.util.AppUtils;

import java.util.ArrayList;

public class OfficeListAdapter extends ArrayAdapter<OfficeData> implements OnClickListener {

	final OfficeSearchActivity activity;
	
	protected ArrayList<OfficeData> offices;
	protected Context context;
	
	protected WebnetApplication app;
	
	public OfficeListAdapter(final OfficeSearchActivity host, Activity context, int textViewResourceId, ArrayList<OfficeData> objects) {
		super(context, textViewResourceId, objects);
		activity = host;
		this.offices = objects;
		this.context = context;
	
		this.app = (WebnetApplication) context.getApplication();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OfficeData entry = offices.get(position);
		View view = null;
		
		// Rows are inflated and styled only when no recycled view is given; a recycled row keeps
		// its styling, and only its name, tag and listener are set again.
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = li.inflate(R.layout.office_search_list_entry, null);
			AppUtils.applyStyles(app, (ViewGroup) view);
		}
		else {
			view = convertView;
		}
		
		AppUtils.showMessage(view, R.id.name, entry.getName());
		
		view.setTag(R.id.tag_key_position, position);
		view.setOnClickListener(this);
		
		return view;
	}

	public void onClick(View view) {
		// The tag set in getView gives the position. The office goes into the intent as the
		// "office" extra, and the slide-up transition is applied right after the start so it
		// animates that launch.
		Integer position = (Integer) view.getTag(R.id.tag_key_position);
		OfficeData office = offices.get(position);
		Intent intent = new Intent();
		intent.putExtra("office", office);
		ActivityLauncher.startWithIntent(context, OfficeDetailsActivity.class, intent);
		activity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
	}
}
