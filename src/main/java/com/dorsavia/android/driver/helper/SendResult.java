package com.dorsavia.android.driver.helper;

/**
 * Represents the result of a request to send data to the server (successful
 * or not).
 */
public class SendResult {
	// timestamp when the request was made
	private Long time;
	// either true or false
	private Boolean success;
	
	final LocationTrackingFusedHelper helper;

	/**
	 * time is stored as given and success may be null. Only getSuccess is exposed.
	 */
	public SendResult(LocationTrackingFusedHelper helper, long time, Boolean success) {
		this.helper = helper;
		this.time = time;
		this.success = success;
	}

	public Boolean getSuccess() {
		return this.success;
	}

}
