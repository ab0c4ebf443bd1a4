/*
 * Stand-in, not the Google Play services library: a plain replacement of the Google Analytics
 * entry point with only the members the app calls (AnalyticsManager). It sends nothing over the
 * network; its trackers keep and log the hits they are sent, so runs and tests can read them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide analytics instance that creates and keeps the trackers.
 */
public class GoogleAnalytics {

    private static final Logger LOG = LoggerFactory.getLogger(GoogleAnalytics.class);

    private static GoogleAnalytics _instance;

    private final List<Tracker> _trackers = new ArrayList<Tracker>();

    private GoogleAnalytics() {
    }

    /**
     * The one instance; the context is not kept.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (_instance == null) {
            _instance = new GoogleAnalytics();
        }

        return _instance;
    }

    /**
     * Dispatch period in seconds; only logged, since nothing is dispatched.
     */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        LOG.debug("Local dispatch period set to {} s", dispatchPeriodInSeconds);
    }

    /**
     * A new tracker for the tracking id, kept in creation order.
     */
    public Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);

        synchronized (_trackers) {
            _trackers.add(tracker);
        }

        LOG.debug("New tracker for tracking ID {}", trackingId);
        return tracker;
    }

    /**
     * Every tracker created so far, oldest first (a copy).
     */
    public List<Tracker> getTrackers() {
        synchronized (_trackers) {
            return new ArrayList<Tracker>(_trackers);
        }
    }
}
