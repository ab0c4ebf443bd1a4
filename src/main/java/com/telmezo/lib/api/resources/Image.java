package com.telmezo.lib.api.resources;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/**
 * URLs of an image in up to three sizes. Any size may be missing; the getters fall back to the
 * nearest size present.
 */
public class Image implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private final String _smallUrl;
	private final String _mediumUrl;
	private final String _largeUrl;
	
	public Image(String smallUrl, String mediumUrl, String largeUrl) {
		_smallUrl = smallUrl;
		_mediumUrl = mediumUrl;
		_largeUrl = largeUrl;
	}
	
	/**
	 * Large, else medium, else small.
	 */
	public String getBestUrl() {
		return _largeUrl != null ? _largeUrl : _mediumUrl != null ? _mediumUrl : _smallUrl;
	}
	
	/**
	 * Medium, else small, else large.
	 */
	public String getMediumUrl() {
		return _mediumUrl != null ? _mediumUrl : _smallUrl != null ? _smallUrl : _largeUrl;
	}
	
	/**
	 * Large, else medium, else small.
	 */
	public String getLargeUrl() {
		return _largeUrl != null ? _largeUrl : _mediumUrl != null ? _mediumUrl : _smallUrl;
	}
	
	/**
	 * Create an image from {"small": url, "medium": url, "large": url}.
	 * 
	 * @return null for null JSON or when no URL is given.
	 */
	public static Image createFromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		
		try {
			String small = !json.isNull("small") ? json.getString("small") : null;
			String medium = !json.isNull("medium") ? json.getString("medium") : null;
			String large = !json.isNull("large") ? json.getString("large") : null;
			
			if (small == null && medium == null && large == null) {
				return null;
			}
			
			return new Image(small, medium, large);
			
		} catch(JSONException ex) {
			LoggerFactory.getLogger(Image.class).error("Unable to deserialize JSON image: "+ex.getMessage(), ex);
			return null;
		}
	}

}
