/*
 * Runs one office membership action for the driver off the main thread and reports it to an
 * OfficeDetailsActivity. onPreExecute locks the UI. The background step picks the DriverApi call
 * from the office's current driver stage and, on success, writes the new stage to the local
 * record. onPostExecute either refreshes the stage views or shows the reason as an error toast,
 * then unlocks. The office object passed in is the one whose stage is changed in place.
 */
package com.dorsavia.android.driver;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.domain.DriverApi;
import com.dorsavia.android.driver.model.OfficeData;
import com.cylavik.util.Toasts;

public class OfficeActionTask extends AsyncTask<String, Void, ApiResult> {
	
	final OfficeDetailsActivity activity;
	
	protected OfficeData office;
	
	/**
	 * Only matters at stage 4, where it chooses accept over deny; the first constructor leaves it
	 * false, which means deny.
	 */
	protected boolean acceptRequest = false;
	
	@Override
	protected ApiResult doInBackground(String... args) {
		return runAction(args);
	}
	
	@Override
	protected void onPostExecute(ApiResult result) {
		showResult(result);
	}
	
	protected OfficeActionTask(OfficeDetailsActivity host, OfficeData _office) {
		activity = host;
		office = _office;
	}
	
	protected OfficeActionTask(OfficeDetailsActivity host, OfficeData _office, boolean acceptRequest) {
		activity = host;
		office = _office;
		this.acceptRequest = acceptRequest;
	}

	@Override
	protected void onPreExecute() {
		// The lock is released in showResult on every outcome, including the error result built in
		// runAction's catch.
		activity.lockUiWithDefaultDelay();
	}

	
	/**
	 * On status 1 the stages move 1 to 3 (request), 2 to 1 (leave), 3 to 1 (cancel request), and 4
	 * to 2 with acceptRequest (accept) or else to 1 (deny). Any other stage sends nothing and
	 * returns an empty ApiResult.
	 */
	protected ApiResult runAction(String... args) {

		       ApiResult 			result 				= new ApiResult();
		       
		try {
			final DriverApi 			api 				= DriverApi.getInstance(WebnetApplication.getAppInstance());
			final String 				driverKey 			= DriverStateManager.getInstance(WebnetApplication.getAppInstance()).getDriverKey();
			       Integer 				newDriverStage 		= null;
			
			switch(office.getDriverStage()) {
				case 1:
					result = api.requestOffice( driverKey, office );
					
					if (result.getStatus() == 1) {
						newDriverStage = 3;
					}
	
					break;
					
				case 2:
					result = api.leaveOffice( driverKey, office );
					
					if (result.getStatus() == 1) {
						newDriverStage = 1;
					}
					
					break;
					
				case 3:
					result = api.cancelOfficeRequest( driverKey, office );
					
					if (result.getStatus() == 1) {
						newDriverStage = 1;
					}
					
					break;
					
				case 4:
	
					if (acceptRequest) {
						result = api.acceptOfficeRequest( driverKey, office );
						if (result.getStatus() == 1) {
							newDriverStage = 2;
						}
					}
					else {
						result = api.denyOfficeRequest( driverKey, office );
						if (result.getStatus() == 1) {
							newDriverStage = 1;
						}

					}
					
					break;
		}
		
		// newDriverStage stays null when the call's status is not 1 or the stage matched no case,
		// so the local data is left unchanged.
		if (newDriverStage != null) {
			// The lookup uses the driver id and the office pk. When no row exists, the passed-in
			// office itself is saved with the driver's local id; otherwise only the stored row's
			// stage is updated.
			OfficeData localOffice = OfficeData.findByDriverAndPk(DriverStateManager.getInstance(WebnetApplication.getAppInstance()).getDriverId(), office.getPk());
			
			office.setDriverStage( newDriverStage );
			if (localOffice == null) {
				office.setDriverLocalId( DriverStateManager.getInstance(WebnetApplication.getAppInstance()).getDriverId() ).save();
			}
			else {
				localOffice.setDriverStage( newDriverStage ).update(); 
			}
		}
		
	}	
	catch(Exception e) {
		// a failed call or local save is reported as an error, not as the call's result
		result = new ApiResult(-2);
		result.setException(e);
	}
			

	return result;
	}

	protected void showResult(ApiResult result) {
		// Status 1 alone is not enough: if the activity is finishing, the error toast is shown
		// instead, with the result's message or the generic unknown text when that message is
		// empty.
		if (result.getStatus() == 1 && !activity.isFinishing()) {
			activity.updateStageViews();
		}
		else {
			 final String message = result.getMessage();
			 final String reason = TextUtils.isEmpty(message) ? activity.getString(R.string.generic_unknown) : message; 
			 Toasts.showErrorText(String.format(activity.getString(R.string.office_details_error_fleet_request_fmt), reason));
		}
		
		activity.unlockUi();
	}
}
