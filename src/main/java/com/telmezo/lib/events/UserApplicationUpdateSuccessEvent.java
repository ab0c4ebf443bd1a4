/*
 * Immutable event carrying the user application passed in, which its single getter returns
 * unchanged.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.UserApplication;

public class UserApplicationUpdateSuccessEvent {
    private final UserApplication 	_app;
    
    public UserApplicationUpdateSuccessEvent(UserApplication app) {
        _app = app;
    }
    
    public UserApplication getApp() {
        return _app;
    }
}
