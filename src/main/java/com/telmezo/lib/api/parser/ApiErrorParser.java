package com.telmezo.lib.api.parser;

import com.telmezo.lib.api.ApiError;

import org.json.JSONObject;

/**
 * Parser of the body of a failed (4xx or 5xx) API response:
 * {"error": {"code": 403, "message": "You cannot delete this message"}}.
 */
public class ApiErrorParser {

	/**
	 * The error keeps the HTTP status code. Its message is the body's, or a default one when the
	 * body is not an error object or has no message.
	 * 
	 * @param statusCode HTTP status code of the response.
	 * @param body The response body, may be empty or null.
	 * @return Never null.
	 */
	public ApiError parse(int statusCode, String body) {
		String message = null;
		
		try {
			JSONObject error = new JSONObject(body).optJSONObject("error");
			
			if (error != null && !error.isNull("message") && error.getString("message").length() > 0) {
				message = error.getString("message");
			}
		} catch(Exception ex) {
			// Not a JSON error body (e.g. an HTML page of a proxy): the default message is used
		}
		
		return new ApiError(statusCode, message);
	}
	
}
