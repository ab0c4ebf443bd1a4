/*
 * Stand-in, not the Google Play services library: a plain replacement of the Google Analytics
 * hit builders with only the members the app calls (AnalyticsManager). A hit is a map of
 * measurement protocol parameters.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the hits a Tracker sends.
 */
public class HitBuilders {

    /**
     * Hit parameter keys, as the measurement protocol names them.
     */
    public static final String KEY_HIT_TYPE = "&t";
    public static final String KEY_SESSION_CONTROL = "&sc";

    /**
     * A screen view hit.
     */
    public static class AppViewBuilder {

        private final Map<String, String> _params = new HashMap<String, String>();

        public AppViewBuilder() {
            _params.put(KEY_HIT_TYPE, "screenview");
        }

        /**
         * Starts a new session with this hit.
         */
        public AppViewBuilder setNewSession() {
            _params.put(KEY_SESSION_CONTROL, "start");
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(_params);
        }
    }
}
