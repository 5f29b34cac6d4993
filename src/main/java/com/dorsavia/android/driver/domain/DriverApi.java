package com.dorsavia.android.driver.domain;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.android.driver.config.AppConfig;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.gcm.GcmRegistration;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.model.PongData;
import com.cylavik.util.Logger;

import java.util.List;

import org.json.JSONObject;

/**
 * The server API: one method per call, each building its request and sending it through
 * ApiClient. The base URL is scheme://host/v2/ from ApiHosts, and the access token travels as the
 * query parameter "access_token". No method throws: a failure to build or send the request
 * comes back as status -2.
 */
public final class DriverApi {

	/**
	 * volatile for the double-checked locking in getInstance.
	 */
	private static volatile DriverApi instance = null;

	final WebnetApplication application;

	private DriverApi(WebnetApplication application) {
		this.application = application;
	}

	public static DriverApi getInstance(WebnetApplication application) {
		if (instance == null) {
			synchronized (DriverApi.class) {
				if (instance == null) {
					instance = new DriverApi(application);
				}
			}
		}
		return instance;
	}

	// session and driver

	/**
	 * Sent as a form, so that ApiClient.postForm can turn "error":"access_denied" into 401.
	 */
	public ApiResult refreshSession(DriverProfileData profile) {
		try {
			ApiRequest request = new ApiRequest(url(null, "oauth/token").build().toString());
			request.addFormField("grant_type", "refresh_token");
			request.addFormField("refresh_token", profile.getRefreshToken());
			request.addFormField("client_id", AppConfig.clientKey);
			return ApiClient.getInstance().postForm(request);
		} catch (Exception e) {
			return failed("oauth/token", e);
		}
	}

	public ApiResult getDriverProfile(String token) {
		return get(url(token, "driver"));
	}

	public ApiResult getDriverSettings(String token) {
		return get(url(token, "driver/settings"));
	}

	public ApiResult getVehicle(String token) {
		return get(url(token, "driver/vehicles"));
	}

	public ApiResult getJoinedOffices(String token) {
		return get(url(token, "driver/offices").appendQueryParameter("stage", "joined"));
	}

	public ApiResult registerDevice(String token) {
		try {
			JSONObject body = new JSONObject();
			body.put("registration_id", GcmRegistration.getRegistrationId(application));
			return post(url(token, "driver/device"), body);
		} catch (Exception e) {
			return failed("driver/device", e);
		}
	}

	public ApiResult login(String token) {
		return post(url(token, "driver/login"), null);
	}

	public ApiResult logout(String token) {
		return post(url(token, "driver/logout"), null);
	}

	public ApiResult unregisterDevice(String token) {
		return post(url(token, "driver/device/delete"), null);
	}

	/**
	 * @param status 1 available, 2 on a break, 3 end of shift, 4 flag down
	 */
	public ApiResult switchDriverStatus(String token, int status) {
		try {
			JSONObject body = new JSONObject();
			body.put("status", status);
			return post(url(token, "driver/status"), body);
		} catch (Exception e) {
			return failed("driver/status", e);
		}
	}

	/**
	 * @param tag null for the regular upload, the request's url for a pushed location request
	 */
	public ApiResult updateLocation(String token, JSONObject payload, String tag) {
		Uri.Builder url = url(token, "driver/location");
		if (tag != null) {
			url.appendQueryParameter("tag", tag);
		}
		return post(url, payload);
	}

	// bookings

	/**
	 * @param filter "active", "completed", "cancelled", or several joined by commas
	 */
	public ApiResult getBookings(String token, String filter) {
		return get(url(token, "bookings").appendQueryParameter("filter", filter));
	}

	public ApiResult getBooking(String token, String pk) {
		return get(url(token, "bookings/" + Uri.encode(pk)));
	}

	public ApiResult acceptOffer(String token, String pk, String action, int secondsLeft) {
		return offerAction(token, pk, "accept", action, secondsLeft);
	}

	public ApiResult declineOffer(String token, String pk, String action, int secondsLeft) {
		return offerAction(token, pk, "decline", action, secondsLeft);
	}

	private ApiResult offerAction(String token, String pk, String verb, String action, int secondsLeft) {
		try {
			JSONObject body = new JSONObject();
			body.put("action", action);
			body.put("seconds_left", secondsLeft);
			return post(url(token, "bookings/" + Uri.encode(pk) + "/" + verb), body);
		} catch (Exception e) {
			return failed("bookings/" + verb, e);
		}
	}

	/**
	 * Sends the phase under the server's status name (the inverse of BookingData's mapping; 75,
	 * the driver giving the booking back, is "deallocated").
	 *
	 * @param param the cancel reason id for 70 and 75, else null
	 */
	public ApiResult setBookingPhase(String token, String pk, int phase, Object param) {
		try {
			String status;
			switch (phase) {
				case 20:
					status = "on_way_to_job";
					break;
				case 30:
					status = "arrived_waiting";
					break;
				case 40:
					status = "passenger_on_board";
					break;
				case 45:
					status = "drop";
					break;
				case 70:
					status = "rejected";
					break;
				case 75:
					status = "deallocated";
					break;
				case 100:
					status = "completed";
					break;
				default:
					throw new IllegalArgumentException("No server status for phase " + phase);
			}
			JSONObject body = new JSONObject();
			body.put("status", status);
			body.put("reason_id", param);
			return post(url(token, "bookings/" + Uri.encode(pk) + "/status"), body);
		} catch (Exception e) {
			return failed("bookings/status", e);
		}
	}

	/**
	 * The reply's "booking" replaces the local one.
	 *
	 * @param confirm the office flag the caller passes
	 */
	public ApiResult updateBooking(String token, BookingData booking, boolean confirm) {
		try {
			JSONObject body = new JSONObject();
			body.put("extras", booking.getExtrasJson());
			body.put("overridden_price", booking.getOverriddenPrice());
			body.put("overridden_distance", booking.getOverriddenDistance());
			body.put("overridden_duration", booking.getOverriddenDuration());
			body.put("extras_modified", booking.isExtrasModified());
			body.put("confirm", confirm);
			return post(url(token, "bookings/" + Uri.encode(booking.getPk())), body);
		} catch (Exception e) {
			return failed("bookings", e);
		}
	}

	/**
	 * Asks for the fare of the overridden distance and duration; the reply's "fare" holds it.
	 */
	public ApiResult updateFare(String token, BookingData booking) {
		try {
			JSONObject distance = new JSONObject();
			distance.put("km", booking.getOverriddenDistance());
			JSONObject duration = new JSONObject();
			duration.put("seconds", booking.getOverriddenDuration());
			JSONObject body = new JSONObject();
			body.put("distance", distance);
			body.put("duration", duration);
			return post(url(token, "bookings/" + Uri.encode(booking.getPk()) + "/fare"), body);
		} catch (Exception e) {
			return failed("bookings/fare", e);
		}
	}

	// offices

	public ApiResult getOffice(String token, String officePk) {
		return get(url(token, "office/" + Uri.encode(officePk) + "/info"));
	}

	public ApiResult searchOffices(String token, String text) {
		return get(url(token, "offices").appendQueryParameter("search", text));
	}

	public ApiResult requestOffice(String token, OfficeData office) {
		return officeAction(token, office, "request");
	}

	public ApiResult leaveOffice(String token, OfficeData office) {
		return officeAction(token, office, "leave");
	}

	public ApiResult cancelOfficeRequest(String token, OfficeData office) {
		return officeAction(token, office, "cancel");
	}

	public ApiResult acceptOfficeRequest(String token, OfficeData office) {
		return officeAction(token, office, "accept");
	}

	public ApiResult denyOfficeRequest(String token, OfficeData office) {
		return officeAction(token, office, "deny");
	}

	private ApiResult officeAction(String token, OfficeData office, String action) {
		try {
			return post(url(token, "office/" + Uri.encode(office.getPk()) + "/" + action), null);
		} catch (Exception e) {
			return failed("office/" + action, e);
		}
	}

	// push channel

	public ApiResult sendPong(String token, PongData pong) {
		try {
			JSONObject body = new JSONObject();
			body.put("ping", pong.getToken());
			body.put("status", pong.getData());
			return post(url(token, "pong"), body);
		} catch (Exception e) {
			return failed("pong", e);
		}
	}

	public ApiResult confirmNotification(String token, String type, String refPk, String status, String channel) {
		try {
			JSONObject body = new JSONObject();
			body.put("type", type);
			body.put("pk", refPk);
			body.put("status", status);
			body.put("channel", channel);
			return post(url(token, "push/confirm"), body);
		} catch (Exception e) {
			return failed("push/confirm", e);
		}
	}

	public ApiResult countPushMessage(String token, String channel, String type, String refId, String driverPk) {
		try {
			JSONObject body = new JSONObject();
			body.put("channel", channel);
			body.put("type", type);
			body.put("ref", refId);
			body.put("driver_pk", driverPk);
			return post(url(token, "push/count"), body);
		} catch (Exception e) {
			return failed("push/count", e);
		}
	}

	// map

	/**
	 * The road route through the given points, in order; the reply's "route" is a list of
	 * {"lat","lng"}.
	 */
	public ApiResult getRoute(String token, List<LatLng> points) {
		try {
			StringBuilder path = new StringBuilder();
			for (LatLng point : points) {
				if (path.length() > 0) {
					path.append('|');
				}
				path.append(point.latitude).append(',').append(point.longitude);
			}
			return get(url(token, "route").appendQueryParameter("points", path.toString()));
		} catch (Exception e) {
			return failed("route", e);
		}
	}

	// helpers

	/**
	 * The URL of a call under /v2/, with the access token when there is one.
	 */
	private Uri.Builder url(String token, String path) {
		Uri.Builder builder = Uri.parse(ApiHosts.getApiScheme() + "://" + ApiHosts.getApiHost() + "/v2/").buildUpon();
		builder.appendEncodedPath(path);
		if (token != null) {
			builder.appendQueryParameter("access_token", token);
		}
		return builder;
	}

	private ApiResult get(Uri.Builder url) {
		try {
			return ApiClient.getInstance().get(new ApiRequest(url.build().toString()));
		} catch (Exception e) {
			return failed(url.toString(), e);
		}
	}

	/**
	 * @param body the JSON body, or null for an empty form
	 */
	private ApiResult post(Uri.Builder url, JSONObject body) {
		try {
			return ApiClient.getInstance().post(new ApiRequest(url.build().toString()).setJsonBody(body));
		} catch (Exception e) {
			return failed(url.toString(), e);
		}
	}

	private static ApiResult failed(String call, Exception e) {
		Logger.logError("API request failed, call = " + call + ", e = " + e.getMessage());
		ApiResult result = new ApiResult(-2);
		result.setMessage(e.getMessage());
		result.setException(e);
		return result;
	}
}
