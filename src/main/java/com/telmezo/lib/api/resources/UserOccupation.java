package com.telmezo.lib.api.resources;

/**
 * Occupation of a user, sent by the API as an integer code.
 */
public enum UserOccupation {
	
	OTHER(0);
	
	private final int _code;
	
	private UserOccupation(int code) {
		_code = code;
	}
	
	/**
	 * The occupation of an API code. Null and unknown codes give OTHER.
	 */
	public static UserOccupation valueOf(Integer code) {
		if (code != null) {
			for (UserOccupation occupation : values()) {
				if (occupation._code == code.intValue()) {
					return occupation;
				}
			}
		}
		
		return OTHER;
	}
	
}
