package com.telmezo.lib.api.resources;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The "actions" object of a user. The app reads none of its content: it only records that the
 * API sent one.
 */
public class UserActions implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Null JSON gives null.
	 */
	public static UserActions createFromJson(JSONObject json) {
		return json != null ? new UserActions() : null;
	}
	
}
