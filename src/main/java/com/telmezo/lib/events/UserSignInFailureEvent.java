/*
 * Event describing a failed sign-in or sign-up on a given login channel, holding details copied
 * out of the API error.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.user.UserManager;

public class UserSignInFailureEvent {
    private final boolean   _signup;
    private final String	_message;
    private final boolean   _authError;
    private final UserManager.LoginChannel _channel;
    
    public UserSignInFailureEvent(UserManager.LoginChannel channel, boolean signup, ApiError error) {
        // The error must not be null; only its message and client-error flag are kept, not the
        // error itself.
        _message = error.getMessage();
        // A client error is reported as an authentication error.
        _authError = error.isClientError();
        _signup = signup;
        _channel = channel;
    }
    
    public boolean isSignUp() {
        return _signup;
    }
    
    public String getMessage() {
        return _message;
    }
    
    public boolean isAuthError() {
        return _authError;
    }
    
    public UserManager.LoginChannel getChannel() {
    	return _channel;
    }
}
