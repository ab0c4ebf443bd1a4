package com.telmezo.lib.api.parser;

import com.telmezo.android.http.Header;

/**
 * Parser of a redirect response (received when the request is not let follow it): gives the URL
 * of its Location header, as sent.
 */
public class ApiResponseRedirectParser implements ApiResponseParser<String> {

	/**
	 * A response without a Location header gives null.
	 */
	@Override
	public String parse(Header[] headers, String body) {
		if (headers != null) {
			for (Header header : headers) {
				if ("Location".equalsIgnoreCase(header.getName()) && header.getValue() != null && header.getValue().length() > 0) {
					return header.getValue();
				}
			}
		}
		
		return null;
	}

}
