package com.telmezo.lib.api.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/**
 * Parser of a list of entities wrapped in an envelope, e.g. {"messages": [...]}.
 */
public class ApiResponseListParser<T> extends ApiResponseJsonParser<List<T>> {

	private final ApiResponseJsonParser<T> _parser;
	private final String _key;
	
	/**
	 * @param parser Parser of each item.
	 * @param key The envelope key holding the array.
	 */
	public ApiResponseListParser(ApiResponseJsonParser<T> parser, String key) {
		_parser = parser;
		_key = key;
	}
	
	/**
	 * A missing or non-array key gives null. Items that do not parse are left out (and logged),
	 * the others keep their order.
	 */
	@Override
	public List<T> parse(JSONObject json) {
		JSONArray array = json != null ? json.optJSONArray(_key) : null;
		
		return array != null ? parseItems(_parser, array) : null;
	}
	
	/**
	 * Parse each object of the array, leaving out the items that do not parse.
	 */
	static <T> List<T> parseItems(ApiResponseJsonParser<T> parser, JSONArray array) {
		List<T> output = new ArrayList<T>(array.length());
		
		for (int i = 0, l = array.length(); i < l; i++) {
			JSONObject itemJson = array.optJSONObject(i);
			T item = itemJson != null ? parser.parse(itemJson) : null;
			
			if (item != null) {
				output.add(item);
			} else {
				LoggerFactory.getLogger(ApiResponseParser.class).warn("Unable to parse item " + i + " of JSON list response, skipped");
			}
		}
		
		return output;
	}

}
