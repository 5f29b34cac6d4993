package com.dorsavia.android.driver.testing;

import static org.junit.Assert.assertTrue;

import org.json.JSONException;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.domain.ApiResult;
import com.dorsavia.android.driver.domain.DriverApi;
import com.dorsavia.android.driver.model.DriverProfileData;

/** An access token for the stand-in's driver, from the first step of the sign-in (DriverApi.refreshSession). */
public final class ApiSession {

	private ApiSession() {
	}

	public static String accessToken(WebnetApplication app) throws JSONException {
		ApiResult result = DriverApi.getInstance(app).refreshSession(new DriverProfileData().setRefreshToken(StandIn.REFRESH_TOKEN));
		// A failed refresh stops the test here with the result's message, instead of failing later
		// on the missing token.
		assertTrue(result.getMessage(), result.isSuccess());
		return result.getJson().getString("access_token");
	}
}
