package com.dorsavia.android.driver;

import android.os.AsyncTask;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.domain.DriverApi;
import com.dorsavia.android.driver.model.OfficeData;
import com.cylavik.util.Toasts;

import org.json.JSONObject;

/**
 * Loads one office by its pk off the main thread and stores it on the activity. The spinner shown
 * before the load is hidden after it.
 */
public class OfficeFetchTask extends AsyncTask<String, Void, Integer> {

	final OfficeDetailsActivity activity;
	
	protected String officeId;
	
	@Override
	protected Integer doInBackground(String... args) {
		return fetchOffice(args);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		onOfficeFetched(result);
	}

	public OfficeFetchTask(OfficeDetailsActivity host, OfficeData office) {
		activity = host;
		officeId = office.getPk();
	}
	
	@Override
	protected void onPreExecute() {
		activity.lockUiWithDefaultDelay();
	}
	
	/**
	 * The arguments are ignored because the office id comes from the constructor. On a status
	 * other than 1 or on any exception, activity.office is left unchanged. It returns -1 after an
	 * exception (onOfficeFetched then shows the error), else 0.
	 */
	protected Integer fetchOffice(String... args) {
		try {
			final DriverApi api = DriverApi.getInstance(WebnetApplication.getAppInstance());
			final String driverKey = DriverStateManager.getInstance(WebnetApplication.getAppInstance()).getDriverKey();
			
			ApiResult result = api.getOffice( driverKey, officeId );
			
			if (result.getStatus() == 1) {
				JSONObject json = result.getJson();
				JSONObject officeJson = json.getJSONObject("office");
				
				activity.office = new OfficeData(officeJson);
			}
		}
		catch(Exception e) {
			return -1;
		}
		
		return 0;
	}

	/**
	 * A non-zero result code only adds the load error, and success is judged by activity.office
	 * being set. The spinner is hidden in both cases.
	 */
	protected void onOfficeFetched(Integer result) {
		if (result != 0) {
			Toasts.showError(R.string.office_search_error_seaching_fleets);
		}
		if (activity.office == null || activity.isFinishing()) {
			Toasts.showError(R.string.office_details_error_fleet_get_failed);
		}
		else {
			activity.updateStageViews();
		}
		activity.unlockUi();
	}

}
