package com.telmezo.lib.api.parser;

import org.json.JSONObject;

/**
 * Parser of a single entity wrapped in an envelope, e.g. {"user": {...}}.
 */
public class ApiResponseEntityParser<T> extends ApiResponseJsonParser<T> {

	private final ApiResponseJsonParser<T> _parser;
	private final String _key;
	
	/**
	 * @param parser Parser of the entity.
	 * @param key The envelope key holding the entity.
	 */
	public ApiResponseEntityParser(ApiResponseJsonParser<T> parser, String key) {
		_parser = parser;
		_key = key;
	}
	
	/**
	 * A missing, null or non-object key gives null.
	 */
	@Override
	public T parse(JSONObject json) {
		JSONObject entity = json != null ? json.optJSONObject(_key) : null;
		
		return entity != null ? _parser.parse(entity) : null;
	}

}
