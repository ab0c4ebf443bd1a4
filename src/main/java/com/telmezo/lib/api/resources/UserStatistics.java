package com.telmezo.lib.api.resources;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Statistics of a user.
 */
public class UserStatistics implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private final int _followers;
	
	public UserStatistics(int followers) {
		_followers = followers;
	}
	
	/**
	 * Number of users following this one.
	 */
	public int getFollowers() {
		return _followers;
	}
	
	/**
	 * From {"followers": n}; a missing count is 0. Null JSON gives null.
	 */
	public static UserStatistics createFromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		
		return new UserStatistics(json.optInt("followers", 0));
	}
	
}
