/*
 * Converts between JSON strings and objects with one shared Jackson mapper and reads the server's
 * "state" and error message fields; parse and write failures are logged and a fallback value
 * returned.
 */
package com.zalvibex.util;

import android.util.Log;

import com.zalvibex.classroom.model.ErrorResult;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	private static final String LOG_TAG_ID = JsonUtil.class.getName();
	
	private static final ObjectMapper mapper = new ObjectMapper();
	
	public final static String RESULT_KEY = "state";
	public final static String RESULT_OK = "OK";
	public final static CharSequence TOKEN_ERROR = "access token";

	public static <T> T convertToObject(String jsonStr, Class<T> clazz) {

		// Null or empty input and any parse failure return null, so callers must check the result.
		if (StringUtils.isNotEmpty(jsonStr)) {
			try {
				return mapper.readValue(jsonStr, clazz);
			} catch (Exception e) {
				Log.e(LOG_TAG_ID, "=== convert to object error: " + e.getMessage());
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	public static String convertToJSON(Object obj) {
		String jsonStr = "";
		
		// A null object or a serialization failure both yield "".
		if (obj != null) {
			try {
				jsonStr = mapper.writeValueAsString(obj);
			} catch (Exception e) {
				Log.e(LOG_TAG_ID, "=== convert to json string error: " + e.getMessage());
				e.printStackTrace();
			}
		}
		
		return jsonStr;
	}

	public static String parseJsonState(String jsonString) {
		String result;
		try {
			JSONObject obj = new JSONObject(jsonString);
			// For example {"state":"OK"} gives "OK"; input that is not a JSON object or lacks the
			// key gives "".
			result = obj.getString(RESULT_KEY);
		} catch (JSONException e) {
			result = "";
			StringUtils.LogD("parse json error: " + e.getMessage());
		}
		return result;
	}
	
	public static boolean parseJsonStateIsOK(String jsonString) {
		return RESULT_OK.equals(parseJsonState(jsonString));
	}
	
	public static boolean needRefreshToken(String jsonString) {
		boolean needRefreshToken = false;
		try{
			// When the string cannot be parsed, errorResult is null and the exception from getMsg
			// is caught, giving false; true only when the message contains "access token" exactly,
			// case included.
			ErrorResult errorResult = convertToObject(jsonString, ErrorResult.class);
			String msg = errorResult.getMsg();
			if (StringUtils.isNotEmpty(msg) && msg.contains(TOKEN_ERROR)) {
				needRefreshToken = true;
			}
		} catch (Exception e) {
		}

		return needRefreshToken;
	}
}
