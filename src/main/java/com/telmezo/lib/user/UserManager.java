/*
 * Holds the signed-in user, keeps UserConfig storage and ApiManager authentication in step with
 * it, and broadcasts sign-in, update and sign-out events. Login methods post a pending event, call
 * the API and pass the result to inner callbacks, which funnel into _onLoginSuccess or
 * _onLoginFailure; Facebook and Twitter logins retry as signup when the server answers 404.
 * syncUser reloads the user with the stored auth key, at most every six hours unless forced, and
 * discards results once the session has changed. The three-way writes of user, config and
 * authentication happen under _lock, with events posted after releasing it. A
 * UserUnauthenticatedEvent on the bus triggers logout.
 */
package com.telmezo.lib.user;

import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.async.AsyncManager;
import com.telmezo.lib.config.UserConfig;
import com.telmezo.lib.events.UserSignInFailureEvent;
import com.telmezo.lib.events.UserSignInPendingEvent;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.events.UserSignOutEvent;
import com.telmezo.lib.events.UserUnauthenticatedEvent;
import com.telmezo.lib.events.UserUpdateSuccessEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserManager {

    /**
     * Package-private so UserBanCallback can post on this bus.
     */
    final EventBus _eventBus;
    private final Logger _logger = LoggerFactory.getLogger(UserManager.class);
    private final AsyncManager _asyncManager;
    private final ApiManager _api;
    private final UserConfig _userConfig;
    /**
     * Guards the joint update of _user, stored user and API authentication; getUser and
     * isUserLogged read _user without taking it.
     */
    private final Object _lock;
    private final File _tmpDir;
    private User _user;

    public UserManager(EventBus eventBus, AsyncManager asyncManager, ApiManager api, UserConfig userConfig, File tmpDir) {
        _eventBus = eventBus;
        _asyncManager = asyncManager;
        _api = api;
        _userConfig = userConfig;
        _user = _userConfig.getLoggedUser();
        _lock = new Object();
        _tmpDir = tmpDir;

        // Set authentication
        _api.setAuthentication(userConfig.getLoggedUser() != null ? userConfig.getLoggedUser().getAuthKey() : null);

        // Register events
        eventBus.register(new UserUnauthenticatedCallback());
    }

    public void syncUser(boolean force) {
        // The stored user supplies the auth key, while the current _user is passed below as the
        // session to compare against.
        final User loggedUser = _userConfig.getLoggedUser();

        if (loggedUser != null) {

            // Don't sync with server if last user sync was done recently (less than 6 hours ago)
            if (!force) {
                Date now = new Date();
                // Example: a sync two hours ago gives 7,200,000 ms, below the 21,600,000 ms limit,
                // so the method returns without a request.
                long elapsedMillis = now.getTime() - _userConfig.getLastUserSync();

                if (elapsedMillis < 1000 * 3600 * 6)
                    return;
            }

            // The current _user is captured here so the callback can tell whether sign-out or a
            // new sign-in happened while the request was pending.
            _api.loginWithTelmezo(loggedUser.getAuthKey()).notify(new SyncUserCallback(_user));
        }
    }

    public User getUser() {
        return _user;
    }

    public void logout() {
        // The id is read inside the lock but the event is posted outside it; null means nobody was
        // signed in.
        Integer userId = null;

        synchronized (_lock) {
            if (_user != null)
                userId = _user.getUserId();

            _user = null;
            _userConfig.setLoggedUser(null);
            _api.setAuthentication(null);
        }

        // No event is posted when no user was signed in, so a repeated logout announces sign-out
        // only once.
        if (userId != null) {
            _eventBus.post(new UserSignOutEvent(userId));
        }
    }

    public boolean isUserLogged() {
        return _user != null;
    }

    public void loginWithTelmezo(String identity, String password) {
        // Posting pending before the request makes listeners see it before the success or failure
        // event.
        _eventBus.post(new UserSignInPendingEvent(LoginChannel.TELMEZO, false));
        _api.loginWithTelmezo(identity, password).notify(new TelmezoSignInCallback(false));
    }

    public void signupWithTelmezo(String fullname, String email, String password) {
        _eventBus.post(new UserSignInPendingEvent(LoginChannel.TELMEZO, true));
        _api.signupWithTelmezo(fullname, email, password).notify(new TelmezoSignInCallback(true));
    }

    public void loginWithFacebook(final String token) {
        _eventBus.post(new UserSignInPendingEvent(LoginChannel.FACEBOOK, false));

        // Sign in with the provided Facebook token
        _api.loginWithFacebook(token).notify(new FacebookLoginCallback(token));
    }

    public void loginWithTwitter(String token, String secret) {
        _eventBus.post(new UserSignInPendingEvent(LoginChannel.TWITTER, false));

        // Sign in with the provided Twitter token
        _api.loginWithTwitter(token, secret).notify(new TwitterLoginCallback(token, secret));
    }

    /**
     * Posts two events, sign-in and then update, so update listeners also hear about fresh logins.
     */
    private void _onLoginSuccess(LoginChannel channel, boolean signup, User user) {
        synchronized (_lock) {
            _user = user;
            _userConfig.setLoggedUser(user);
            _api.setAuthentication(user.getAuthKey());
        }

        // Send the user logged event
        _eventBus.post(new UserSignInSuccessEvent(channel, signup, user));
        _eventBus.post(new UserUpdateSuccessEvent(user));
    }

    private void _onLoginFailure(LoginChannel channel, boolean signup, ApiError error) {
        _eventBus.post(new UserSignInFailureEvent(channel, signup, error));
    }

    /**
     * Same state change as a login, but only the update event is posted.
     */
    private void _onUserUpdated(User user) {
        synchronized (_lock) {
            _user = user;
            _userConfig.setLoggedUser(user);
            _api.setAuthentication(user.getAuthKey());
        }

        // Send the user updated event
        _eventBus.post(new UserUpdateSuccessEvent(user));
    }

    public enum LoginChannel {
        TELMEZO, FACEBOOK, TWITTER
    }

    /**
     * Keeps the token and secret so a 404 on login can be retried as a signup with the same
     * credentials.
     */
    private class TwitterLoginCallback extends ApiCallbackBase<User> {

        private final String _token;
        private final String _tokenSecret;

        public TwitterLoginCallback(String token, String secret) {
            _token = token;
            _tokenSecret = secret;
        }

        @Override
        public void onSuccess(User user) {
            _onLoginSuccess(LoginChannel.TWITTER, false, user);
        }

        @Override
        public void onFailure(ApiError error) {
            // A 404 starts an automatic signup whose outcome is reported with signup set to true;
            // other errors end the flow as a login failure.
            if (error.getStatusCode() == 404) {
                _api.signupWithTwitter(_token, _tokenSecret).notify(new TwitterSignupCallback());
            } else {
                _onLoginFailure(LoginChannel.TWITTER, false, error);
            }
        }

    }

    private class TwitterSignupCallback extends ApiCallbackBase<User> {

        @Override
        public void onSuccess(User user) {
            _onLoginSuccess(LoginChannel.TWITTER, true, user);
        }

        @Override
        public void onFailure(ApiError error) {
            _onLoginFailure(LoginChannel.TWITTER, true, error);
        }

    }

    /**
     * Keeps the Facebook token so a 404 on login can be retried as a signup.
     */
    private class FacebookLoginCallback extends ApiCallbackBase<User> {

        private final String _token;

        public FacebookLoginCallback(String token) {
            _token = token;
        }

        @Override
        public void onSuccess(User user) {
            _onLoginSuccess(LoginChannel.FACEBOOK, false, user);
        }

        @Override
        public void onFailure(ApiError error) {

            // If User not found - Auto signup
            if (error.getStatusCode() == 404) {
                _api.signupWithFacebook(_token).notify(new FacebookSignupCallback());
            } else {
                _onLoginFailure(LoginChannel.FACEBOOK, false, error);
            }
        }
    }

    private class FacebookSignupCallback extends ApiCallbackBase<User> {

        @Override
        public void onSuccess(User user) {
            _onLoginSuccess(LoginChannel.FACEBOOK, true, user);
        }

        @Override
        public void onFailure(ApiError error) {
            _onLoginFailure(LoginChannel.FACEBOOK, true, error);
        }
    }

    /**
     * One class serves both password login and signup; the flag only selects how the outcome is
     * reported.
     */
    private class TelmezoSignInCallback extends ApiCallbackBase<User> {

        private final boolean _signup;

        public TelmezoSignInCallback(boolean signup) {
            _signup = signup;
        }

        @Override
        public void onSuccess(User user) {
            _onLoginSuccess(LoginChannel.TELMEZO, _signup, user);
        }

        @Override
        public void onFailure(ApiError error) {
            _onLoginFailure(LoginChannel.TELMEZO, _signup, error);
        }
    }

    private class SyncUserCallback extends ApiCallbackBase<User> {

        /**
         * The session the sync was asked for
         */
        private final User _session;

        public SyncUserCallback(User session) {
            _session = session;
        }

        @Override
        public void onSuccess(User user) {

            // Ensure we still have the same session (user might have signed out, or signed in
            // again, while the request was on air, and we would log the old user back)
            if (_user != null && _user == _session) {
                _onUserUpdated(user);
                // The sync time is recorded only when the result was applied, so a dropped
                // response leaves the next syncUser free to retry.
                _userConfig.setLastUserSync(new Date().getTime());
            }
        }

        @Override
        public void onFailure(ApiError error) {

            // It seems that the user credentials are not valid anymore (if they are still the
            // ones in use)
            if (error.isClientError() && _user != null && _user == _session) {
                logout();
            }
        }
    }

    public class UserUnauthenticatedCallback {

        /**
         * Logs out on every such event, whatever user or request it concerns.
         */
        public void onEvent(UserUnauthenticatedEvent event) {
            logout();
        }
    }
}
