package com.telmezo.lib.api.parser;

import com.telmezo.android.http.Header;

import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/**
 * Parser of a response whose body is a JSON object.
 */
public abstract class ApiResponseJsonParser<T> implements ApiResponseParser<T> {

	/**
	 * A body that is not a JSON object, or whose content makes parse(JSONObject) throw, gives
	 * null.
	 */
	@Override
	public T parse(Header[] headers, String body) {
		try {
			return parse(new JSONObject(body));
			
		} catch(Exception ex) {
			LoggerFactory.getLogger(ApiResponseParser.class).warn("Unable to parse JSON response: "+ex.getMessage(), ex);
			return null;
		}
	}
	
	/**
	 * Parse the JSON object.
	 * 
	 * @param json Never null when called by parse(Header[], String).
	 * @return The parsed data, null if the object is not valid.
	 */
	public abstract T parse(JSONObject json);
	
}
