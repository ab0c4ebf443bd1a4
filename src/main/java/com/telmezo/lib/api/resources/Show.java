package com.telmezo.lib.api.resources;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/**
 * Show API resource built from JSON. Two instances are equal when their show ids match.
 */
public class Show extends Model implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private final int _showId;
	private String _title;
	private String _description;
	private User _author;
	private ShowStatistics _stats;
	
	// Contacts (each optional)
	private String _email;
	private String _facebookUrl;
	private String _skypeName;
	private String _smsNumber;
	private String _telephoneNumber;
	private String _twitterName;
	private String _websiteUrl;
	
	public Show(int showId) {
		_showId = showId;
	}
	
	public int getShowId() {
		return _showId;
	}
	
	public String getTitle() {
		return _title;
	}
	
	public String getDescription() {
		return _description;
	}
	
	public User getAuthor() {
		return _author;
	}
	
	public ShowStatistics getStatistics() {
		return _stats;
	}
	
	public String getEmail() {
		return _email;
	}
	
	public String getFacebookUrl() {
		return _facebookUrl;
	}
	
	public String getSkypeName() {
		return _skypeName;
	}
	
	public String getSmsNumber() {
		return _smsNumber;
	}
	
	public String getTelephoneNumber() {
		return _telephoneNumber;
	}
	
	/**
	 * The Twitter name without the leading "@".
	 */
	public String getTwitterName() {
		return _twitterName;
	}
	
	public String getWebsiteUrl() {
		return _websiteUrl;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof Show))
			return false;
		
		return getShowId() == ((Show)obj).getShowId();
	}
	
	@Override
	public int hashCode() {
		return getShowId();
	}
	
	/**
	 * Create a new Show resource from the provided JSON object. "show_id" is required; the other
	 * keys are optional.
	 * 
	 * @param json A JSON object with Show data
	 * @return Show, null for null JSON or when "show_id" is missing or invalid
	 */
	public static Show createFromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		
		try {
			Show show = new Show(json.getInt("show_id"));
			show._title = !json.isNull("title") ? json.getString("title") : null;
			show._description = !json.isNull("description") ? json.getString("description") : null;
			show._author = User.createFromJson(json.optJSONObject("author"));
			show._stats = ShowStatistics.createFromJson(json.optJSONObject("stats"));
			show._email = !json.isNull("email") ? json.getString("email") : null;
			show._facebookUrl = !json.isNull("facebook_url") ? json.getString("facebook_url") : null;
			show._skypeName = !json.isNull("skype_name") ? json.getString("skype_name") : null;
			show._smsNumber = !json.isNull("sms_number") ? json.getString("sms_number") : null;
			show._telephoneNumber = !json.isNull("telephone_number") ? json.getString("telephone_number") : null;
			show._twitterName = !json.isNull("twitter_name") ? json.getString("twitter_name") : null;
			show._websiteUrl = !json.isNull("website_url") ? json.getString("website_url") : null;
			
			return show;
			
		} catch(JSONException ex) {
			LoggerFactory.getLogger(Show.class).error("Unable to deserialize JSON show: "+ex.getMessage(), ex);
			return null;
		}
	}

}
