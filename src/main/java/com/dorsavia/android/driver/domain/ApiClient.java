package com.dorsavia.android.driver.domain;

import android.content.pm.PackageInfo;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpHead;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.ApiStatistics;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.cylavik.util.HttpClientProvider;
import com.cylavik.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class ApiClient {

	/**
	 * The %s is filled with appVersion on every request; with "3.0" the header ends "Fleet Driver
	 * 3.0; Android)".
	 */
	protected String userAgentFormat = "Mozilla/5.0 (compatible; Fleet Driver %s; Android)";
	/**
	 * This is only an initial value; the constructor replaces it with the installed package's
	 * versionName.
	 */
	protected String appVersion = "3.0";

	/**
	 * Only postViaUrlConnection uses these. They are null when the factory cannot be built, and
	 * SSLContext.init then falls back to its own default trust managers.
	 */
	protected TrustManager[] trustManagers = defaultTrustManagers();
	protected HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	/**
	 * Initialising the factory with a null KeyStore selects the platform's default certificate
	 * store.
	 */
	private static TrustManager[] defaultTrustManagers() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			return tmf.getTrustManagers();
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/**
	 * volatile is required by the double-checked locking in getInstance. Without it, another
	 * thread could see a reference to a partly constructed client.
	 */
	private static volatile ApiClient instance = null;

	/**
	 * The second null check under the lock stops two threads that both passed the first check from
	 * each creating a client.
	 */
	public static ApiClient getInstance() {
		if (instance == null) {
			synchronized (ApiClient.class) {
				if (instance == null) {
					instance = new ApiClient();
				}
			}
		}
		return instance;
	}

	/**
	 * The version is read once here, and every request's User-Agent depends on it.
	 */
	private ApiClient() {
		// Get Package Version
		PackageInfo mPackageInfo = WebnetApplication.getPackageInfo();
		appVersion = mPackageInfo.versionName;
	}

	/**
	 * Sends a GET and retries while the JSON "status" is not "OK" and fewer than getRetryCount()
	 * attempts have been made. The do-while always makes at least one attempt, even when the count
	 * is zero or negative. Result status is 1 for OK, -1 when the server sent another status, and
	 * -2 for no response, a transport error or an unreadable body.
	 */
	public ApiResult get(ApiRequest requestParam) {

		// Report new ping
		ApiStatistics.getInstance(WebnetApplication.getApplication()).incrementGetCallCount();

		// This value stays as the reported code when no attempt produced a status line.
		int statusCode = -100;

		// throughput stats
		long bytesSent = 0;
		long bytesReceived = 0;

		// Initialize vars
		int retryCntr = 0;
		boolean success = false;

		String url = requestParam.getUrl();

		ApiResult result;

		// Execute a get request with retry
		do {

			// Initialize the result
			result = new ApiResult();

			// Initialize the resquest
			HttpGet httpGet = new HttpGet(url);

			// Set User Agent
			String userAgent = String.format(userAgentFormat, appVersion);
			httpGet.setHeader("User-Agent", userAgent);

			// Headers are counted as the character length of their string form, not as exact bytes
			// on the wire.
			for (Header header : httpGet.getAllHeaders()) {
				bytesSent += header.toString().length();
			}

			Logger.logDebug("Url: " + url);

			HttpClient httpClient = HttpClientProvider.getClient(WebnetApplication.getApplication());

			// Counters accumulate across retries, so a request tried three times is counted three
			// times.
			bytesSent += httpGet.getURI().toString().length();
			// The label lets a null response leave the try with break. finally still releases the
			// connection, and the retry logic then runs.
			request:
			try {
				// Retrieve the current time in milliseconds
				long curTimeBeforeTry = System.currentTimeMillis();

				// Execute the request
				HttpResponse httpResponse = httpClient.execute(httpGet);

				Logger.logDebug("get request response time: " + (System.currentTimeMillis() - curTimeBeforeTry) + "ms, url: " + url);

				if (httpResponse == null) {
					result.setStatus(-2);
					result.setException(new Exception("httpResponse is null"));
					result.setMessage("httpResponse is null");
					Logger.logDebug("httpResponse is null? Url: " + url);
					// Go on with the next re-try
					break request;
				}

				// Collect raw response stats
				bytesReceived += httpResponse.getEntity().getContentLength();

				// Extract the response as a string
				String responseBody = EntityUtils.toString(httpResponse.getEntity());
				// toString has already read the entity; consume makes sure it is fully released
				// before the connection is freed.
				EntityUtils.consume(httpResponse.getEntity());

				// Get the status code
				StatusLine status = httpResponse.getStatusLine();
				// A missing status line keeps the code from an earlier attempt, or -100.
				if (status != null) {
					statusCode = status.getStatusCode();
				}

				// try to create a JSON string
				try {

					JSONObject jo = new JSONObject(responseBody);
					result.setJson(jo);

					// getString throws when "status" is absent, which sets status -2 in the catch
					// below.
					String statusStr = jo.getString("status");

					Logger.logDebug("status= '" + statusStr + "'");

					if (statusStr.equals("OK")) {

						// Set the status to success
						result.setStatus(1);
						success = true;

					} else {

						// Set the status to error
						result.setStatus(-1);
						result.setMessage(statusStr);

						// Extract the error message if available
						if (jo.has("message")) {
							// We have a message to extract
							statusStr = jo.getJSONObject("message").getString("text");
						}

						// Depending on the HTTP response code, assemble a more appropriate error message
						switch (statusCode) {

							// Adjust only for certain message codes

						case 400: // Bad Request

						// 400, 403, 404, 406, 409, 412 and 500 all fall through to this one
						// branch. Any other HTTP code leaves the server's message unchanged.
						case 403: // Forbidden (intentionally blocked request)

						case 404: // Requested resource (the server cant find it)

						case 406: // Not Acceptable (format error)

						case 409: // Conflict (for exmaple, already registered)

						case 412: // Precondition failed (somethign not acceptable)

						case 500: // Internal Server Error

							// Check if the api should be re-initialized
							if (requestParam.getRetryEnabled()) {
								// Append the reinitialization API suffix
								statusStr += " " + WebnetApplication.getApplication().getString(R.string.reinit_api_message_suffix);
							}
							break;
						}

						// Assign the error message to the result
						result.setMessage(statusStr);
					}

				} catch (Exception e1) {
					// Set the status to unknown error
					result.setStatus(-2);
					// Assign the error message to the result
					result.setMessage(e1.getMessage());
					// This covers a body that is not JSON and JSON lacking "status" or
					// "message.text".
					result.setException(e1);
					// Log an error message
					Logger.logError("Failed to convert response to object. " + e1.getMessage() + " URL: " + url);
				}

			} catch (Exception e) {
				// Aborting stops any half-finished exchange before the connection is released in
				// finally.
				if ((null != httpGet) && (!httpGet.isAborted())) {
					httpGet.abort();
				}
				// Set the status to unknown error
				result.setStatus(-2);
				// Assign the error message to the result
				result.setMessage(e.getMessage());
				result.setException(e);
				// Log an error message
				Logger.logError("HttpUtils: " + e + " " + e.getMessage() + " URL: " + url);
			} finally {
				if (null != httpGet) {
					// This runs on every path out of the try, including the labeled break.
					httpGet.releaseConnection();
				}
			}

			retryCntr++;

			if (!success) {
				Logger.logDebug("error, retrying, retryCntr = " + retryCntr + ", url = " + url);

				// Backoff is quadratic: 1 s after the first failure, 4 s after the second, 9 s
				// after the third. It also sleeps after the last failed attempt, before returning.
				long sleepDurationMillis = retryCntr * retryCntr * 1000;
				try {
					// An interrupt keeps its flag and ends the retries.
					Thread.sleep(sleepDurationMillis);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}

		} while ((!success) && (retryCntr < requestParam.getRetryCount()));

		// Save stats
		ApiStatistics.getInstance(WebnetApplication.getApplication()).addBytesIn(bytesReceived);
		ApiStatistics.getInstance(WebnetApplication.getApplication()).addBytesOut(bytesSent);

		// Log error
		if (result.isFailure()) {
			Logger.logError("get" + " error, errorCode =" + result.getStatus());
		}
		ApiStatistics.getInstance(WebnetApplication.getApplication()).recordRequest(!result.isFailure());

		// One event per call, carrying the HTTP code of the last attempt rather than one per
		// attempt.
		reportRequest(url, "GET", statusCode);
		// errorCode holds the HTTP status, separate from the 1/-1/-2 result status.
		result.setErrorCode(statusCode);
		return result;
	}

	/**
	 * Any non-null response counts as success whatever its HTTP status, so a 404 also ends the
	 * retries. No body is parsed and no byte counts are recorded.
	 */
	public ApiResult head(ApiRequest requestParam) {

		// Report new error
		ApiStatistics.getInstance(WebnetApplication.getApplication()).incrementHeadCallCount();

		int statusCode = -100;

		String url = requestParam.getUrl();

		// Initialize the retry counter
		int retryCntr = 0;
		boolean success = false;

		ApiResult result;

		do {

			// Initialize the result
			result = new ApiResult();

			// Initialize the resquest
			HttpHead httpHead = new HttpHead(url);

			// Set User Agent
			String userAgent = String.format(userAgentFormat, appVersion);
			httpHead.setHeader("User-Agent", userAgent);

			Logger.logDebug("Url: " + url);

			HttpClient httpClient = HttpClientProvider.getClient(WebnetApplication.getApplication());

			try {

				// Retrieve the current time in milliseconds
				long curTimeBeforeTry = System.currentTimeMillis();

				// Execute the request
				HttpResponse httpResponse = httpClient.execute(httpHead);

				Logger.logDebug("head request response time: " + (System.currentTimeMillis() - curTimeBeforeTry) + "ms, url: " + url);

				if (httpResponse != null) {
					// Get the status code
					StatusLine status = httpResponse.getStatusLine();
					if (status != null) {
						statusCode = status.getStatusCode();
					}

					// Mark success
					if (httpResponse.getEntity() != null) {
						// A HEAD response may carry no entity, so consume is called only when one
						// exists.
						EntityUtils.consume(httpResponse.getEntity());
					}
					result.setStatus(1);
					success = true;
				} else {
					result.setStatus(-2);
					result.setMessage("httpResponse is null");
					result.setException(new Exception("httpResponse is null"));
					Logger.logDebug("httpResponse is null?");
				}

			} catch (Exception e) {
				if ((null != httpHead) && (!httpHead.isAborted())) {
					httpHead.abort();
				}
				// Set the status to unknown error
				result.setStatus(-2);
				// Assign the error message to the result
				result.setMessage(e.getMessage());
				result.setException(e);
				// Log an error message
				Logger.logError("HttpUtils: " + e + " " + e.getMessage());
			} finally {
				if (null != httpHead) {
					httpHead.releaseConnection();
				}
			}

			// Increment retry counter
			retryCntr++;

			if (!success) {
				Logger.logDebug("error, retrying, retryCntr = " + retryCntr + ", url = " + url);

				long sleepDurationMillis = retryCntr * retryCntr * 1000;
				try {
					Thread.sleep(sleepDurationMillis);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}

			// Continue until we have success or we have tried too many times
		} while ((!success) && (retryCntr < requestParam.getRetryCount()));

		// Log error
		if (result.isFailure()) {
			Logger.logError("head" + " error, errorCode =" + result.getStatus());
		}
		ApiStatistics.getInstance(WebnetApplication.getApplication()).recordRequest(!result.isFailure());

		reportRequest(url, "HEAD", statusCode);
		result.setErrorCode(statusCode);
		return result;
	}

	/**
	 * The body is JSON when the request has one and multipart otherwise. Response handling and
	 * retries match get().
	 */
	public ApiResult post(ApiRequest requestParam) {
		// Report new pong
		ApiStatistics.getInstance(WebnetApplication.getApplication()).incrementPostCallCount();

		int statusCode = -100;

		// throughput stats
		long bytesSent = 0;
		long bytesReceived = 0;

		String url = requestParam.getUrl();

		// Initialize the retry counter
		int retryCntr = 0;
		boolean success = false;

		ApiResult result;

		// Execute the request with retry
		do {

			// Initialize the result
			result = new ApiResult();

			// Initialize the resquest
			HttpPost httpPost = new HttpPost(url);

			// Set User Agent
			String userAgent = String.format(userAgentFormat, appVersion);
			httpPost.setHeader("User-Agent", userAgent);

			// This is always true, so the logging below always runs, including the full response
			// text.
			Boolean debugLevel1 = true;
			if (debugLevel1)
				Logger.logDebug("SendPostAsJSON: " + requestParam.hasBody() + ", Url: " + url);

			for (Header header : httpPost.getAllHeaders()) {
				bytesSent += header.toString().length();
			}

			Logger.logDebug("Url: " + url);

			if (requestParam.hasBody()) {
				// Set JSON Content Type;charset=UTF-8
				httpPost.setHeader("Content-Type", "application/json;charset=UTF-8");

				// Create a string request entity
				StringEntity stringEntity = requestParam.toStringEntity();
				httpPost.setEntity(stringEntity);

				bytesSent += stringEntity.getContentLength();

			} else {
				// Use a multi-part entity
				HttpEntity multipartEntity = requestParam.toMultipartEntity();
				httpPost.setEntity(multipartEntity);

				bytesSent += multipartEntity.getContentLength();
			}

			HttpClient httpClient = HttpClientProvider.getClient(WebnetApplication.getApplication());

			// The label lets a null response skip parsing while finally and the retry logic still
			// run.
			request:
			try {

				// Retrieve the current time in milliseconds
				long curTimeBeforeTry = System.currentTimeMillis();

				// Execute the request
				HttpResponse httpResponse = httpClient.execute(httpPost);

				// Retrieve the current time in milliseconds
				long curTimeAfterTry = System.currentTimeMillis();

				String responseBody;

				if (httpResponse == null) {
					result.setStatus(-2);
					result.setException(new Exception("httpResponse is null"));
					result.setMessage("httpResponse is null");
					Logger.logDebug("httpResponse is null? Url: " + url);
					// Go on with the next re-try
					break request;
				}

				// Collect raw response stats
				bytesReceived += httpResponse.getEntity().getContentLength();

				// Extract the response as a string
				responseBody = EntityUtils.toString(httpResponse.getEntity());

				EntityUtils.consume(httpResponse.getEntity());

				if (debugLevel1)
					Logger.logDebug("responseBody: " + responseBody + " Url: " + url + "\nresponse time: " + (curTimeAfterTry - curTimeBeforeTry) + "ms");

				// Get the status code
				StatusLine status = httpResponse.getStatusLine();
				if (status != null) {
					statusCode = status.getStatusCode();
				}

				// try to create a JSON string
				try {

					JSONObject jo = new JSONObject(responseBody);
					result.setJson(jo);

					String statusStr = jo.getString("status");

					if (debugLevel1)
						Logger.logDebug("status= '" + statusStr + "'");

					if (statusStr.equals("OK")) {

						// Set the status to success
						result.setStatus(1);
						success = true;

					} else {

						// Set the status to error
						result.setStatus(-1);
						result.setMessage(statusStr);

						// Extract the error message if available
						if (jo.has("message")) {
							// We have a message to extract
							statusStr = jo.getJSONObject("message").getString("text");
						}

						// Depending on the HTTP response code, assemble a more appropriate error message
						switch (statusCode) {

							// Adjust only for certain message codes

						case 400: // Bad Request

						case 403: // Forbidden (intentionally blocked request)

						case 404: // Requested resource (the server cant find it)

						case 406: // Not Acceptable (format error)

						case 409: // Conflict (for exmaple, already registered)

						case 412: // Precondition failed (somethign not acceptable)

						case 500: // Internal Server Error

							// Check if the api should be re-initialized
							if (requestParam.getRetryEnabled()) {
								// Append the reinitialization API suffix
								statusStr += " " + WebnetApplication.getApplication().getString(R.string.reinit_api_message_suffix);
							}
							break;
						}

						// Assign the error message to the result
						result.setMessage(statusStr);
					}

				} catch (Exception e1) {
					// Set the status to unknown error
					result.setStatus(-2);
					// Assign the error message to the result
					result.setMessage(e1.getMessage());
					result.setException(e1);
					// Log an error message
					Logger.logError("Failed to convert response to object. " + e1.getMessage() + " URL: " + url);
				}

			} catch (Exception e) {
				if ((null != httpPost) && (!httpPost.isAborted())) {
					httpPost.abort();
				}
				// Set the status to unknown error
				result.setStatus(-2);
				// Assign the error message to the result
				result.setMessage(e.getMessage());
				result.setException(e);
				// Log an error message
				Logger.logError("HttpUtils: " + e + " " + e.getMessage() + " URL: " + url);
			} finally {
				if (null != httpPost) {
					httpPost.releaseConnection();
				}
			}

			// Increment retry counter
			retryCntr++;

			if (!success) {
				Logger.logDebug("error, retrying, retryCntr = " + retryCntr + ", url = " + url);

				long sleepDurationMillis = retryCntr * retryCntr * 1000;
				try {
					Thread.sleep(sleepDurationMillis);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}

		} while ((!success) && (retryCntr < requestParam.getRetryCount()));

		// Save stats
		ApiStatistics.getInstance(WebnetApplication.getApplication()).addBytesIn(bytesReceived);
		ApiStatistics.getInstance(WebnetApplication.getApplication()).addBytesOut(bytesSent);

		// Log error
		if (result.isFailure()) {
			Logger.logError("post" + " error, errorCode =" + result.getStatus());
		}
		ApiStatistics.getInstance(WebnetApplication.getApplication()).recordRequest(!result.isFailure());

		reportRequest(url, "POST", statusCode);
		result.setErrorCode(statusCode);
		return result;
	}

	/**
	 * The body is always multipart, and no ping or pong counters or byte totals are updated. The
	 * server's message text is used without the reinit suffix.
	 */
	public ApiResult postForm(ApiRequest requestParam) {

		int statusCode = -100;

		String url = requestParam.getUrl();

		// Initialize the retry counter
		int retryCntr = 0;
		boolean success = false;

		ApiResult result;

		// Execute the request with retry
		do {

			// Initialize the result
			result = new ApiResult();

			// Initialize the resquest
			HttpPost httpPost = new HttpPost(url);

			// Set User Agent
			String userAgent = String.format(userAgentFormat, appVersion);
			httpPost.setHeader("User-Agent", userAgent);

			// Building the entity sits inside the try, so a failure there is recorded as -2 and
			// retried like a transport error.
			try {

				Logger.logDebug("Url: " + url);

				HttpEntity multipartEntity = requestParam.toMultipartEntity();
				httpPost.setEntity(multipartEntity);

				HttpClient httpClient = HttpClientProvider.getClient(WebnetApplication.getApplication());

				// Retrieve the current time in milliseconds
				long curTimeBeforeTry = System.currentTimeMillis();

				// Execute the request
				HttpResponse httpResponse = httpClient.execute(httpPost);

				Logger.logDebug("raw post request response time: " + (System.currentTimeMillis() - curTimeBeforeTry) + "ms, url: " + url);

				if (httpResponse != null) {
					// Get the status code
					StatusLine status = httpResponse.getStatusLine();
					if (status != null) {
						statusCode = status.getStatusCode();
					}

					// Extract the response as a string
					String responseBody = EntityUtils.toString(httpResponse.getEntity());

					EntityUtils.consume(httpResponse.getEntity());

					Logger.logDebug("responseBody: " + responseBody);

					// try to create a JSON string
					try {

						JSONObject jo = new JSONObject(responseBody);
						result.setJson(jo);

						String statusStr = jo.getString("status");

						Logger.logDebug("status= '" + statusStr + "'");

						if (statusStr.equals("OK")) {

							// Set the status to success
							result.setStatus(1);
							success = true;

						} else {

							// Set the status to error
							result.setStatus(-1);

							// Extract message
							if (jo.has("message")) {
								// We have a message to extract
								result.setMessage(jo.getJSONObject("message").getString("text"));
							} else {
								result.setMessage(statusStr);
							}

							// The fallback avoids a throw when "error" is missing and never equals
							// "access_denied".
							if ("access_denied".equals(jo.optString("error", "fallback"))) {
								// This replaces the real HTTP code in both the result's errorCode
								// and the reported event.
								statusCode = 401;
							}

						}

					} catch (Exception e1) {
						// Set the status to unknown error
						result.setStatus(-2);
						result.setException(e1);
						// Assign the error message to the result
						result.setMessage(e1.getMessage());
						// Log an error message
						Logger.logError("Failed to convert server response to object. " + e1.getMessage());
					}

				} else {
					result.setStatus(-2);
					result.setException(new Exception("httpResponse is null"));
					result.setMessage("httpResponse is empty.");
					Logger.logDebug("httpResponse is null?");
				}

			} catch (Exception e) {
				if ((null != httpPost) && (!httpPost.isAborted())) {
					httpPost.abort();
				}
				// Set the status to unknown error
				result.setStatus(-2);
				result.setException(e);
				// Assign the error message to the result
				result.setMessage(e.getMessage());
				// Log an error message
				Logger.logError("HttpUtils: " + e + " " + e.getMessage());
			} finally {
				if (null != httpPost) {
					httpPost.releaseConnection();
				}
			}

			// Increment retry counter
			retryCntr++;

			if (!success) {
				Logger.logDebug("error, retrying, retryCntr = " + retryCntr + ", url = " + url);

				long sleepDurationMillis = retryCntr * retryCntr * 1000;
				try {
					Thread.sleep(sleepDurationMillis);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}

		} while ((!success) && (retryCntr < requestParam.getRetryCount()));

		// Log error
		if (result.isFailure()) {
			Logger.logError("raw post" + " error, errorCode =" + result.getStatus());
		}
		ApiStatistics.getInstance(WebnetApplication.getApplication()).recordRequest(!result.isFailure());

		reportRequest(url, "POST", statusCode);
		result.setErrorCode(statusCode);
		return result;
	}

	/**
	 * Sends the JSON body over HttpsURLConnection with its own SSL context, trust managers and
	 * hostname verifier, bypassing the shared HttpClient. The URL must be https: a plain http
	 * connection fails the cast and is recorded as -2, then retried.
	 */
	protected ApiResult postViaUrlConnection(ApiRequest requestParam) {
		// Report new pong
		ApiStatistics.getInstance(WebnetApplication.getApplication()).incrementPostCallCount();

		String url = requestParam.getUrl();

		// Initialize the retry counter
		int retryCntr = 0;
		boolean success = false;

		// Initialize the status code
		int statusCode = -100;

		// throughput stats
		long bytesSent = 0;
		long bytesReceived = 0;

		ApiResult result;

		// Execute the request with retry
		do {

			// Initialize the result
			result = new ApiResult();

			// Initialize ssl contexts
			SSLContext sc = null;
			HttpsURLConnection urlConnection = null;

			StringBuilder sb = new StringBuilder();

			OutputStreamWriter wr = null;

			try {
				sc = SSLContext.getInstance("SSL");
				// The trustManagers and hostnameVerifier fields decide which server certificates
				// and names this path accepts.
				sc.init(null, trustManagers, new SecureRandom());

				// Prepare a post request
				URL urlObject = new URL(url);

				urlConnection = (HttpsURLConnection) urlObject.openConnection();
				urlConnection.setSSLSocketFactory(sc.getSocketFactory());
				urlConnection.setHostnameVerifier(hostnameVerifier);
				// Set output options
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				// Disable caching
				urlConnection.setUseCaches(false);
				// Set the connection timeout
				urlConnection.setConnectTimeout(5000);
				// Set the read timeout
				urlConnection.setReadTimeout(5000);
				// Set the content type to JSON
				urlConnection.setRequestProperty("Content-Type", "application/json");
				// Set User Agent
				String userAgent = String.format(userAgentFormat, appVersion);
				urlConnection.setRequestProperty("User-Agent", userAgent);
				// Host is set to this fixed name whatever host the URL contains.
				urlConnection.setRequestProperty("Host", "api.service.example");
				// This asks for the connection to close after the response, so no kept-alive
				// socket outlives an attempt.
				urlConnection.setRequestProperty("Connection", "Close");

				// Retrieve the current time in milliseconds
				long curTimeBeforeTry = System.currentTimeMillis();

				// Open a connection
				urlConnection.connect();

				// Only the connect is timed here; the body is written and the response read
				// afterwards.
				Logger.logDebug("new post request response time: " + (System.currentTimeMillis() - curTimeBeforeTry) + "ms, url: " + url);
				// Get the output stream and write the body to the server
				wr = new OutputStreamWriter(urlConnection.getOutputStream());

				String sendme = requestParam.getJsonBody().toString();

				// This counts characters, which differs from bytes written when the text is not
				// ASCII.
				bytesSent += sendme.length();

				wr.write(sendme);
				// Closing flushes the whole body before getResponseCode. Setting wr to null keeps
				// finally from closing it a second time.
				wr.close();
				wr = null;

				statusCode = urlConnection.getResponseCode();

				// Only 200 is parsed. Any other code leaves success false and sets no status, so
				// the attempt is retried.
				if (statusCode == HttpURLConnection.HTTP_OK) {

					// Read the response from the server
					BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
					String decodedString;
					while ((decodedString = in.readLine()) != null) {
						// readLine strips line terminators, so they are not counted, though sb
						// adds "\n" back.
						bytesReceived += decodedString.length();
						sb.append(decodedString + "\n");
					}
					in.close();

					// try to create a JSON string
					JSONObject jo = new JSONObject(sb.toString());
					result.setJson(jo);
					String statusStr = jo.getString("status");

					if (statusStr.equals("OK")) {

						// Set the status to success
						result.setStatus(1);
						success = true;

					} else {

						// Set the status to error
						result.setStatus(-1);

						// Extract the error message if available
						if (jo.has("message")) {
							// We have a message to extract
							statusStr = jo.getJSONObject("message").getString("text");
						}

						// Assign the error message to the result
						result.setMessage(statusStr);

					}

				} else {
					// Show the error message
					Logger.logError(urlConnection.getResponseMessage());

				}

			} catch (Exception e) {

				// Set the status to unknown error
				result.setStatus(-2);
				// Assign the error message to the result
				result.setMessage(e.getMessage());
				result.setException(e);
				// Log an error message
				Logger.logError("UrlCon: " + e + " " + e.getMessage() + " URL: " + url);
			} finally {
				if (null != wr) {
					try {
						wr.close();
					} catch (IOException e) {
						// Skip exception
					}
				}
				if (null != urlConnection) {
					// Disconnecting on every path pairs with "Connection: Close" so no socket is
					// left open between attempts.
					urlConnection.disconnect();
				}
			}

			// Increment retry counter
			retryCntr++;

			if (!success) {
				// Log an error message to indicate that we are re-trying the request
				Logger.logDebug("error, retrying, retryCntr = " + retryCntr + ", url = " + url);

				long sleepDurationMillis = retryCntr * retryCntr * 1000;
				try {
					Thread.sleep(sleepDurationMillis);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}

		} while ((!success) && (retryCntr < requestParam.getRetryCount()));

		// Save stats
		ApiStatistics.getInstance(WebnetApplication.getApplication()).addBytesIn(bytesReceived);
		ApiStatistics.getInstance(WebnetApplication.getApplication()).addBytesOut(bytesSent);
		
		// Log error
		if (result.isFailure()) {
			Logger.logError("UrlCon error, errorCode =" + result.getStatus());
		}
		ApiStatistics.getInstance(WebnetApplication.getApplication()).recordRequest(!result.isFailure());

		reportRequest(url, "POST", statusCode);
		result.setErrorCode(statusCode);
		return result;
	}

	/**
	 * Turns the URL path into an event name so per-id URLs share one event. Any failure is logged
	 * here and never reaches the caller.
	 */
	private static void reportRequest(String url, String method, int statusCode) {
		try {
			StringBuilder eventName = new StringBuilder("");
			String path = new URL(url).getPath();
			// Without this the event name would begin with "/".
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			if (path.contains("bookings/")) {
				// i is the slash ending "bookings/", and l is the next slash, if any. With
				// "v2/bookings/abc123/status", i=11 and l=18, so "/abc123" becomes "/id", giving
				// "v2/bookings/id/status".
				int i = path.indexOf("/", path.indexOf("bookings/"));
				int l = path.indexOf("/", i + 1);
				if (l > 0) {
					// replace swaps every occurrence of the segment text, not only the one after
					// "bookings/".
					path = path.replace(path.substring(i, l), "/id");
				} else {
					// With no slash after the id, everything from the slash onward becomes "/id".
					path = path.replace(path.substring(i), "/id");
				}
			}
			if (path.contains("office/")) {
				// The cut falls at the slash of "office/" itself, so "v2/office/42/info" becomes
				// "v2/office".
				path = path.substring(0, path.indexOf("/", path.indexOf("office/")));
			}
			eventName.append(path);
			Answers.getInstance()
					.logCustom(
							new CustomEvent(eventName.toString()).putCustomAttribute("statusCode", statusCode)
									.putCustomAttribute("method", method)); 
		} catch (Exception e) {
			Logger.logException("reporting failed", e);
		}
	}
}
