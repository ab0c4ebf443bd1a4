/*
 * Stand-in, not the Google Play services library: a plain replacement of the Google Analytics
 * tracker with only the members the app calls (AnalyticsManager). Each hit it is sent is logged
 * and kept, with the tracking id and the current screen name, instead of being sent.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the hits sent through it, oldest first.
 */
public class Tracker {

    /**
     * Hit parameter keys, as the measurement protocol names them.
     */
    public static final String KEY_TRACKING_ID = "&tid";
    public static final String KEY_SCREEN_NAME = "&cd";

    private static final Logger LOG = LoggerFactory.getLogger(Tracker.class);

    private final String _trackingId;
    private final List<Map<String, String>> _sentHits = new ArrayList<Map<String, String>>();
    private String _screenName;

    Tracker(String trackingId) {
        _trackingId = trackingId;
    }

    /**
     * The screen name added to every hit sent after this call.
     */
    public void setScreenName(String screenName) {
        _screenName = screenName;
    }

    /**
     * Keeps and logs the hit, with the tracking id and the current screen name added.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put(KEY_TRACKING_ID, _trackingId);

        if (_screenName != null) {
            hit.put(KEY_SCREEN_NAME, _screenName);
        }

        synchronized (_sentHits) {
            _sentHits.add(Collections.unmodifiableMap(hit));
        }

        LOG.info("Analytics hit {}", hit);
    }

    public String getTrackingId() {
        return _trackingId;
    }

    /**
     * Every hit sent so far, oldest first (a copy).
     */
    public List<Map<String, String>> getSentHits() {
        synchronized (_sentHits) {
            return new ArrayList<Map<String, String>>(_sentHits);
        }
    }
}
