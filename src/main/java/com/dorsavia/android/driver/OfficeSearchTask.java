/*
 * Searches offices by text in the background and shows the hits in the OfficeSearchActivity list.
 * onPreExecute locks the UI, and searchOffices calls DriverApi with the driver key and builds
 * OfficeData objects from the "offices" JSON array. showSearchResults then installs a new
 * OfficeListAdapter and updates the list's visibility. The results pass from the background step
 * to the UI step through the offices field; the return value carries only the error code.
 */
package com.dorsavia.android.driver;

import android.os.AsyncTask;
import android.widget.ListView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.domain.DriverApi;
import com.dorsavia.android.driver.model.OfficeData;
import com.cylavik.util.JsonUtils;
import com.cylavik.util.Logger;
import com.cylavik.util.Toasts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfficeSearchTask extends AsyncTask<String, Void, Integer> {

	final OfficeSearchActivity activity;
		
	protected ArrayList<OfficeData> offices = null;
	
	protected String searchText;
	
	@Override
	protected Integer doInBackground(String... args) {
		return searchOffices(args);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		showSearchResults(result);
	}

	protected OfficeSearchTask(OfficeSearchActivity host, String searchText) {
		activity = host;
		this.searchText = searchText;
	}
	
	@Override
	protected void onPreExecute() {
		activity.lockUiWithDefaultDelay();
	}
	
	/**
	 * offices is assigned only on status 1, so null afterwards means no status 1 reply arrived.
	 * The arguments are ignored in favour of searchText. Returns -1 when the search failed with an
	 * exception (showSearchResults then shows the error), else 0.
	 */
	protected Integer searchOffices(String... args) {
		try {
			final DriverApi api = DriverApi.getInstance(WebnetApplication.getAppInstance());
			final String driverKey = DriverStateManager.getInstance(WebnetApplication.getAppInstance()).getDriverKey();
			
			ApiResult result = api.searchOffices( driverKey, searchText );
			
			if (result.getStatus() == 1) {
				offices = new ArrayList<OfficeData>();
				JSONObject json = result.getJson();
				JSONArray officesJson = JsonUtils.getJsonArray(json, "offices");
				
				// An element that is not a JSONObject makes the cast throw, which ends in the
				// catch and returns -1. offices then still holds the entries parsed before it, and
				// those are shown along with the error toast.
				for(int i=0; i < officesJson.length(); i++) {
					Logger.logDebug("fleet: " + officesJson.get(i));
					JSONObject officeJson = (JSONObject) officesJson.get(i);
					OfficeData office = new OfficeData(officeJson);
					offices.add(office);
				}
			}
		}
		catch(Exception e) {
			return -1;
		}
		
		return 0;
	}

	protected void showSearchResults(Integer result) {
		
		// Returning here also skips unlockUi, because the activity is already finishing.
		if (activity.isFinishing()) {
			return;
		}
		
		if (result != 0) {
			Toasts.showError(R.string.office_search_error_seaching_fleets);
		}
		
		// A null list, left by a status other than 1 or by an exception before parsing, keeps the
		// previous adapter and list as they were.
		if (offices != null) {
			
			ListView list = (ListView) activity.findViewById(R.id.list);
		
			// Each search builds a fresh adapter over the new list; the activity serves as both
			// the host and the context argument.
			activity.adapter = new OfficeListAdapter(activity, activity, 0, offices);
		
			list.setAdapter(activity.adapter);

			activity.updateListVisibility();
		}
		else {
			Logger.logDebug("No results");
		}
		activity.unlockUi();
	}

}
