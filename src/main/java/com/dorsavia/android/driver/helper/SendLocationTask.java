/*
 * Sends one JSON location payload to the server through DriverApi on a worker thread and records
 * the outcome on the helper. When marksSending is set, onPreExecute() and handleResult() run on
 * the main thread and raise and clear the helper's sending flag around the request. Only a status
 * of 1 counts as success. Anything else fails, including the 0 returned when the driver is logged
 * out, there is no driver key or payload, or the call throws.
 */
package com.dorsavia.android.driver.helper;

import android.os.AsyncTask;

import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.domain.DriverApi;

import org.json.JSONObject;

class SendLocationTask extends AsyncTask<Void, Void, Integer> {

	/**
	 * The two-argument constructor keeps this true and sends with a null tag.
	 */
	private boolean marksSending = true;
	private JSONObject payload = null;
	private String tag = null;

	final LocationTrackingFusedHelper helper;

	public SendLocationTask(LocationTrackingFusedHelper helper, JSONObject payload) {
		this.helper = helper;
		this.payload = payload;
	}

	public SendLocationTask(LocationTrackingFusedHelper helper, JSONObject payload, String tag, boolean marksSending) {
		this.helper = helper;
		this.payload = payload;
		this.tag = tag;
		// marksSending decides whether this task raises and clears the helper's sending flag.
		this.marksSending = marksSending;
	}

	@Override
	protected void onPreExecute() {
		if (this.marksSending) {
			this.helper.sending.set(true);
		}
	}

	protected Integer sendPayload(Void... x) {

		int res = 0;

		String driverKey = DriverStateManager.getInstance(this.helper.application).getDriverKey();
		boolean loggedIn = DriverStateManager.getInstance(this.helper.application).isLoggedIn();

		if (loggedIn && driverKey != null && this.payload != null) {

			DriverApi api = DriverApi.getInstance(this.helper.application);
			try {
				res = api.updateLocation(driverKey, this.payload, this.tag).getStatus();
			} catch (Exception e) {
				// absolutely no exception handling here - just return 0
			}

		}
		// This runs on the worker thread, so updateTrackingMode() is called off the main thread
		// here.
		if (!loggedIn) {
			// it can happen that driver has logged out, update the tracking mode:
			this.helper.updateTrackingMode();
		}

		return res;
	}

	@Override
	protected Integer doInBackground(Void... param) {
		return this.sendPayload(param);
	}

	@Override
	protected void onPostExecute(Integer result) {
		this.handleResult(result);
	}

	protected void handleResult(Integer result) {
		long now = System.currentTimeMillis();

		// result unboxes for the comparison, and only 1 succeeds; e.g. a status of 200 takes the
		// failure branch.
		if (result == 1) {
			// locations have been accepted by server
			this.helper.trackingBuffer.removeOlderThan(this.helper.lastSentPointTime);
			this.helper.lastUpdateTimestamp = now;
			this.helper.successfulSendCount++;
		} else {
			// failed to send this update
			this.helper.lastFailedSendTime = now;
			this.helper.failedSendCount++;
		}

		// Every attempt, successful or not, is logged in statsWindow with its own fresh timestamp.
		this.helper.statsWindow.add(new SendResult(this.helper, System.currentTimeMillis(), result == 1));
		if (this.marksSending) {
			this.helper.sending.set(false);
		}
	}
	
}
