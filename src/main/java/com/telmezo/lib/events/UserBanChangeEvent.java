/*
 * Event for a ban request on a user id, moving through pending, success or failure, with equality
 * by value.
 */
package com.telmezo.lib.events;

public class UserBanChangeEvent {
	private final int   _userId;
	private final State	_state;
	
	public static enum State {
		PENDING, SUCCESS, FAILURE
	}
	
	public UserBanChangeEvent(int userId, State state) {
		_userId = userId;
		_state = state;
	}
	
	@Override
	public boolean equals(Object other) {
		if(other instanceof UserBanChangeEvent) {
			return this.equals((UserBanChangeEvent)other);
		}
		
		return false;
	}
	
	public boolean equals(UserBanChangeEvent other) {
		// The id and the state must both match.
		return _userId == other._userId && _state == other._state;
	}
	
	@Override
	public int hashCode() {
		// Mixes the id with the state's ordinal; for example, id 2 with SUCCESS gives 31*2+1 = 63,
		// and a null state counts as 0.
		return 31 * _userId + (_state != null ? _state.ordinal() : 0);
	}
}
