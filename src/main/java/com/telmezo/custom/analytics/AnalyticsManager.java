/*
 * Sends Google Analytics screen views to two trackers. One is fixed and built from the
 * constructor's tracking ID. The other is optional and per-app: its ID comes from the app data and
 * is swapped when an app update event arrives on the event bus. The constructor builds the
 * trackers and registers on the bus only when tracking is enabled, and any exception during that
 * setup turns tracking off for good. Every tracker this class creates sends a new-session hit
 * first.
 */
package com.telmezo.custom.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telmezo.custom.data.DataManager;
import com.telmezo.lib.api.resources.UserApplication;
import com.telmezo.lib.events.UserApplicationUpdateSuccessEvent;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsManager {

    private final Logger _logger = LoggerFactory.getLogger(AnalyticsManager.class);

    private EventBus _eventBus;

    private Tracker _telmezoTracker;
    private Tracker _userTracker;
    private String _userTrackingId;
    private Context _context;
    private int _applicationId;

    /**
     * Read by trackPageview before it touches any tracker, so clearing it after a failed setup
     * stops every later hit.
     */
    private boolean _enabled;

    public AnalyticsManager(EventBus eventBus, Context context, DataManager dataManager, String trackingId, boolean enabled) {
        _eventBus = eventBus;
        _enabled = enabled;
        _applicationId = dataManager.getAppId();
        _context = context;

        if (_enabled) {
            try {
                // Setup GoogleAnalytics library
                GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(30);

                _logger.debug("Initializing GoogleAnalytics tracker (dry run: false)");
                _telmezoTracker = _initTracker(trackingId);

                // Init the user tracker
                if (dataManager.getApp() != null && dataManager.getApp().getGaTrackingId() != null) {
                    _userTrackingId = dataManager.getApp().getGaTrackingId();
                    _userTracker = _initTracker(_userTrackingId);
                }

                // Registration is the last step of the try block, so a failed setup also leaves
                // this object off the bus and update events never reach it.
                _eventBus.register(this);
            } catch (Exception e) {
                _logger.error("Unable to init GoogleAnalytics tracker", e);

                // Disable analytics due to an unexpected error
                _enabled = false;
            }
        }
    }

    /**
     * Both IDs null means nothing happens. A removed ID drops the per-app tracker. A new or
     * different ID builds a fresh tracker with a new session: old "A" and new "B" replaces the
     * tracker, while old "A" and new "A" keeps it.
     */
    public void onEventMainThread(UserApplicationUpdateSuccessEvent event) {
        UserApplication app = event.getApp();

        String oldTrackingId = _userTrackingId;
        String newTrackingId = app.getGaTrackingId();

        if (oldTrackingId != null || newTrackingId != null) {
            // Remove tracking ID
            if (oldTrackingId != null && newTrackingId == null) {
                _userTracker = null;
                _userTrackingId = null;
            }

            // New or changed tracking ID
            else if (oldTrackingId == null || newTrackingId == null || !oldTrackingId.equals(newTrackingId)) {
                _userTrackingId = app.getGaTrackingId();
                _userTracker = _initTracker(_userTrackingId);
            }
        }
    }

    /**
     * Log pageviews manually
     *
     * @param viewName The pageview name to track
     */
    public synchronized void trackPageview(String viewName) {
        if (_enabled) {
            if (viewName == null) {
                _logger.warn("viewName parameter must not be null");
                return;
            }

            _logger.debug("Tracking pageview {}", viewName);
            // The fixed tracker gets a path scoped by application ID and the view name is appended
            // as is, so it is expected to start with a slash: ID 42 and "/chat" give
            // "/application/42/chat", and "/" gives "/application/42".
            _telmezoTracker.setScreenName("/application/" + _applicationId + ("/".equals(viewName) ? "" : viewName));
            _telmezoTracker.send(new HitBuilders.AppViewBuilder().build());

            if (_userTracker != null) {
                // The per-app tracker receives the bare view name, with no application prefix.
                _userTracker.setScreenName(viewName);
                _userTracker.send(new HitBuilders.AppViewBuilder().build());
            }
        }
    }

    /**
     * Initialize a tracker
     *
     * @param trackingId The tracking ID
     * @return The initialized tracker
     */
    private Tracker _initTracker(String trackingId) {
        // Used both at construction and on tracking ID changes, so each switch opens a new session
        // on the new ID.
        Tracker tracker = GoogleAnalytics.getInstance(_context).newTracker(trackingId);
        _logger.debug("Starting a new session for tracking ID {}", trackingId);
        tracker.send(new HitBuilders.AppViewBuilder().setNewSession().build());
        return tracker;
    }
}
