package com.dorsavia.android.driver.domain;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

import org.json.JSONObject;

/**
 * One call for ApiClient: the full URL (the access token travels in its query), and either a JSON
 * body or form fields. A POST without a JSON body is sent as a multipart form, empty when no field
 * was added.
 */
public class ApiRequest {

	private final String url;
	private JSONObject jsonBody = null;
	private final Map<String, String> formFields = new LinkedHashMap<String, String>();

	/**
	 * Total attempts; the callers of DriverApi own their retries, so ApiClient tries once.
	 */
	private int retryCount = 1;
	/**
	 * When set, ApiClient appends reinit_api_message_suffix to some error messages.
	 */
	private boolean retryEnabled = false;

	public ApiRequest(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public boolean getRetryEnabled() {
		return retryEnabled;
	}

	public ApiRequest setJsonBody(JSONObject jsonBody) {
		this.jsonBody = jsonBody;
		return this;
	}

	public JSONObject getJsonBody() {
		return jsonBody;
	}

	/**
	 * True means the POST carries the JSON body.
	 */
	public boolean hasBody() {
		return jsonBody != null;
	}

	public ApiRequest addFormField(String name, String value) {
		formFields.put(name, value);
		return this;
	}

	public StringEntity toStringEntity() {
		return new StringEntity(jsonBody.toString(), ContentType.APPLICATION_JSON);
	}

	public HttpEntity toMultipartEntity() {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		ContentType text = ContentType.create("text/plain", Charset.forName("UTF-8"));
		for (Map.Entry<String, String> field : formFields.entrySet()) {
			builder.addTextBody(field.getKey(), field.getValue(), text);
		}
		return builder.build();
	}
}
