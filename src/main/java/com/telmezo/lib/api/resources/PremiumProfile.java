package com.telmezo.lib.api.resources;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Premium (paid plan) profile of a user.
 */
public class PremiumProfile implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private final boolean _free;
	
	public PremiumProfile(boolean free) {
		_free = free;
	}
	
	/**
	 * True when the user is on the free plan.
	 */
	public boolean isFree() {
		return _free;
	}
	
	/**
	 * From {"free": true}; a missing flag counts as free. Null JSON gives null.
	 */
	public static PremiumProfile createFromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		
		return new PremiumProfile(json.optBoolean("free", true));
	}
	
}
