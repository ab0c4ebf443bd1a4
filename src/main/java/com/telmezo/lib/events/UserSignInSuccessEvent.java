package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.user.UserManager;

/**
 * Event for a successful sign-in (or sign-up) of a user.
 */
public class UserSignInSuccessEvent {
    private final UserManager.LoginChannel _channel;
    private final boolean   _signup;
    private final User      _user;
    
    public UserSignInSuccessEvent(UserManager.LoginChannel channel, boolean signup, User user) {
        _channel = channel;
        _signup = signup;
        _user = user;
    }
    
    public UserManager.LoginChannel getChannel() {
        return _channel;
    }
    
    /**
     * True when the account has just been created.
     */
    public boolean isSignUp() {
        return _signup;
    }
    
    public User getUser() {
        return _user;
    }
}
