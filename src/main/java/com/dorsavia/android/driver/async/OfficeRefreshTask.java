package com.dorsavia.android.driver.async;

import android.os.AsyncTask;

import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.domain.DriverApi;
import com.dorsavia.android.driver.event.OfficeUpdatedEvent;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.model.OfficeData;
import com.cylavik.util.Logger;

import de.greenrobot.event.EventBus;

/**
 * Fetches one office, stores it for the driver and posts an OfficeUpdatedEvent, which carries no
 * office when the fetch failed.
 */
class OfficeRefreshTask extends AsyncTask<Void, Void, OfficeData> {

	final OfficeManager owner;
	protected DriverProfileData profile;
	protected String officePk;

	OfficeRefreshTask(OfficeManager owner, DriverProfileData profile, String officePk) {
		this.owner = owner;
		this.profile = profile;
		this.officePk = officePk;
	}

	@Override
	protected OfficeData doInBackground(Void... params) {
		OfficeData office = null;
		try {
			ApiResult apiResult = DriverApi.getInstance(owner.application).getOffice(profile.getAccessToken(), officePk);
			if (apiResult.getStatus() == 1) {
				office = new OfficeData(apiResult.getJson().getJSONObject("office"));
				office.setDriverLocalId(profile.getId());
				// update the stored row of this driver and pk, else insert it
				if (!office.update()) {
					office.save();
				}
			}
		} catch (Exception e) {
			Logger.logError("Refreshing office failed, officePk = " + officePk + ", e = " + e.getMessage());
			office = null;
		}
		return office;
	}

	@Override
	protected void onPostExecute(OfficeData office) {
		EventBus.getDefault().post(new OfficeUpdatedEvent(officePk, office));
	}
}
