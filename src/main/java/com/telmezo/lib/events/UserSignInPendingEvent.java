package com.telmezo.lib.events;

import com.telmezo.lib.user.UserManager;

/**
 * Event for a sign-in (or sign-up) request sent and waiting for its answer.
 */
public class UserSignInPendingEvent {
    private final UserManager.LoginChannel _channel;
    private final boolean   _signup;
    
    public UserSignInPendingEvent(UserManager.LoginChannel channel, boolean signup) {
        _channel = channel;
        _signup = signup;
    }
    
    public UserManager.LoginChannel getChannel() {
        return _channel;
    }
    
    public boolean isSignUp() {
        return _signup;
    }
}
