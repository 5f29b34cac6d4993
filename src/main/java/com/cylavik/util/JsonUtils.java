/*
 * Lenient readers for org.json objects: a null object, a missing key or a value that org.json
 * can't convert makes each getter return its default, because every lookup exception is swallowed.
 * Android's org.json converts values where it can, so getString on the number 5 gives "5".
 */
package com.cylavik.util;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtils {
	public static Boolean getBoolean(JSONObject json, String key, Boolean fallbackValue) {
		Boolean result = fallbackValue;
		if (json != null) {
			try {
				result = json.getBoolean(key);
			} catch (Exception e) {
			}
		}
		return result;
	}

	public static String getString(JSONObject json, String key) {
		return getStringOrDefault(json, key, null);
	}

	public static String getStringOrDefault(JSONObject json, String key, String defaultValue) {
		String result = defaultValue;
		try {
			// In org.json, isNull is true for a missing key as well as for JSON null, so both give
			// defaultValue, as do a null json and a getString that throws.
			result = json.isNull(key) ? defaultValue : json.getString(key);
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * An empty string is treated like a missing key: "" becomes null, so callers only have to
	 * check for null.
	 */
	public static String getNonEmptyString(JSONObject json, String key) {
		String result = getStringOrDefault(json, key, null);
		if (result != null && result.length() == 0)
			result = null;		
		return result;
	}

	/**
	 * org.json parses numeric strings, so a value of "42" returns 42 rather than the fallback.
	 */
	public static Integer getInt(JSONObject json, String key, Integer fallbackValue) {
		Integer result = fallbackValue;
		if (json != null) {
			try {
				result = json.getInt(key);
			} catch (Exception e) {
			}
		}
		return result;
	}

	public static Double getDoubleOrZero(JSONObject json, String key) {
		return getDouble(json, key, 0.0);
	}

	public static Double getDouble(JSONObject json, String key, Double fallbackValue) {
		Double result = fallbackValue;
		if (json != null) {
			try {
				result = json.getDouble(key);
			} catch (Exception e) {
			}
		}
		return result;
	}

	public static JSONObject getJsonObject(JSONObject json, String key) {
		return getJsonObjectOrDefault(json, key, null);
	}

	public static JSONObject getJsonObjectOrDefault(JSONObject json, String key, JSONObject defaultValue) {
		JSONObject result = defaultValue;
		if (json != null) {
			try {
				result = json.getJSONObject(key);
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	/**
	 * Defaults to a new empty JSONArray on each call, so the result is never null and can be
	 * iterated without a check.
	 */
	public static JSONArray getJsonArray(JSONObject json, String key) {
		return getJsonArrayOrDefault(json, key, new JSONArray());
	}	
	
	public static JSONArray getJsonArrayOrDefault(JSONObject json, String key, JSONArray fallbackValue) {
		JSONArray result = fallbackValue;
		if (json != null) {
			try {
				result = json.getJSONArray(key);
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	

}
