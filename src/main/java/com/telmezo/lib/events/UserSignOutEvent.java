package com.telmezo.lib.events;

/**
 * Event for the sign-out of a user.
 */
public class UserSignOutEvent {
	private final int _userId;
	
	public UserSignOutEvent(int userId) {
		_userId = userId;
	}
	
	/**
	 * The id of the user who signed out.
	 */
	public final int getUserId() {
		return _userId;
	}
}
