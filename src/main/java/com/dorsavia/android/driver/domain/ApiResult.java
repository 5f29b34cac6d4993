package com.dorsavia.android.driver.domain;

import org.json.JSONObject;

/**
 * Outcome of one API call. Status 1 is OK, -1 means the server answered with another status, -2
 * a transport or parse error; a new result starts at 0, which is neither.
 */
public class ApiResult {

	private int status = 0;
	/**
	 * The reply body; null when the body was not JSON or no reply came.
	 */
	private JSONObject json = null;
	private String message = null;
	private Exception exception = null;
	/**
	 * HTTP status of the last attempt, -100 when no attempt got a status line.
	 */
	private int errorCode = 0;

	public ApiResult() {
	}

	public ApiResult(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public JSONObject getJson() {
		return json;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public boolean isSuccess() {
		return status == 1;
	}

	public boolean isFailure() {
		return status != 1;
	}
}
