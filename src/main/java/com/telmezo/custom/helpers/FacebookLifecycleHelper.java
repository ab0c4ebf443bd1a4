package com.telmezo.custom.helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.UiLifecycleHelper;

/**
 * Ties the active Facebook session to the lifecycle of a screen. Each lifecycle call is forwarded
 * to the SDK's UiLifecycleHelper, which does the session work: it makes a session active on
 * create, keeps the status callback on the active session while resumed, and hands login and
 * permission results to the session.
 */
public class FacebookLifecycleHelper {

    private final Activity _activity;
    private final UiLifecycleHelper _uiHelper;

    public FacebookLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        _activity = activity;
        _uiHelper = new UiLifecycleHelper(activity, callback);
    }

    /**
     * Keeps the active session; without one, restores the saved session or makes a new one
     * active.
     */
    public void onCreate(Bundle savedInstanceState) {
        _uiHelper.onCreate(savedInstanceState);
    }

    /**
     * Adds the status callback to the active session, opens a session whose token was loaded
     * from the cache, and follows later changes of the active session.
     */
    public void onResume() {
        _uiHelper.onResume();
    }

    public void onPause() {
        _uiHelper.onPause();
    }

    public void onSaveInstanceState(Bundle outState) {
        _uiHelper.onSaveInstanceState(outState);
    }

    public void onDestroy() {
        _uiHelper.onDestroy();
    }

    /**
     * Hands the result of the Facebook login and permission screens to the active session.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        _uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Closes the active session, clears its cached token, and makes a new empty session active,
     * so the next login starts from scratch.
     */
    public void clearActiveSession() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }

        Session.setActiveSession(new Session(_activity));
    }
}
