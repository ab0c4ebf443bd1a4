package com.telmezo.lib.api.parser;

import com.telmezo.lib.api.ApiPager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parser of one page of a paged list:
 * {"data": [...], "pager": {"page": 2, "max_per_page": 25, "total": 60, "last_page": 3}}.
 */
public class ApiResponsePagerParser<T> extends ApiResponseJsonParser<ApiPager<T>> {

	private final ApiResponseJsonParser<T> _parser;
	
	/**
	 * @param parser Parser of each item.
	 */
	public ApiResponsePagerParser(ApiResponseJsonParser<T> parser) {
		_parser = parser;
	}
	
	/**
	 * A missing "data" array or "pager" object gives null. Items that do not parse are left out.
	 * A pager without "page" counts as page 1, one without "last_page" as the last page.
	 */
	@Override
	public ApiPager<T> parse(JSONObject json) {
		JSONArray data = json != null ? json.optJSONArray("data") : null;
		JSONObject pager = json != null ? json.optJSONObject("pager") : null;
		
		if (data == null || pager == null) {
			return null;
		}
		
		int page = pager.optInt("page", 1);
		int lastPage = pager.optInt("last_page", page);
		List<T> results = ApiResponseListParser.parseItems(_parser, data);
		
		return new ApiPager<T>(page, lastPage, results);
	}

}
