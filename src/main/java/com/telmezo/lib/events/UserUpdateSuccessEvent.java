/*
 * Immutable event carrying the user passed in, which its getter returns unchanged.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.User;

public class UserUpdateSuccessEvent {
    private final User 	_user;
    
    public UserUpdateSuccessEvent(User user) {
        _user = user;
    }
    
    public User getUser() {
        return _user;
    }
}
