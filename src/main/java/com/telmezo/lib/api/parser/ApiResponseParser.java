package com.telmezo.lib.api.parser;

import com.telmezo.android.http.Header;

/**
 * Parser of a successful (2xx or 3xx) API response.
 */
public interface ApiResponseParser<T> {
	
	/**
	 * Parse the response.
	 * 
	 * @param headers All the headers of the response.
	 * @param body The response body ("" when there is none).
	 * @return The parsed data, null if the response cannot be parsed.
	 */
	public T parse(Header[] headers, String body);
	
}
