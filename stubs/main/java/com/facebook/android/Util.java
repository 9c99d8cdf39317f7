package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's helpers: parses a Graph API answer.
 */
public final class Util {
	private Util() {
	}

	/**
	 * "true" becomes {value:true}, "false" and an error object throw FacebookError, text that is
	 * no JSON throws JSONException.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		if (response.equals("false")) {
			throw new FacebookError("request failed");
		}
		if (response.equals("true")) {
			response = "{value : true}";
		}
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.optString("message"));
		}
		// Unlike the SDK, the error's type and code are not kept, and an error_reason field alone
		// does not throw.
		if (json.has("error_code") || json.has("error_msg")) {
			throw new FacebookError(json.optString("error_msg"));
		}
		return json;
	}
}
