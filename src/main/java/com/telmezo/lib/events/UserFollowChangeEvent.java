/*
 * Immutable event pairing a user id with a follow flag, both exposed through final getters.
 */
package com.telmezo.lib.events;

public class UserFollowChangeEvent {
	private final int		_userId;
	private final boolean	_follow;
	
	public UserFollowChangeEvent(int userId, boolean follow) {
		_userId = userId;
		_follow = follow;
	}
	
	public final int getUserId() {
		return _userId;
	}
	
	public final boolean isFollowing() {
		return _follow;
	}
}
