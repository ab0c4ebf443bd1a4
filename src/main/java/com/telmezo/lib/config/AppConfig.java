package com.telmezo.lib.config;

import com.telmezo.android.http.HttpHost;

/**
 * Class implementing the application configuration.
 */
public abstract class AppConfig {
    // Store info
    private final String    _storeAppId;
    
    // App info
    private final String    _appCodename;
    private final String    _appVersion;
    private final String    _appReleaseDate;
    private final String    _apiAppId;
    private final HttpHost  _apiHost;
    private final HttpHost  _wwwHost;
    /**
     * Keys and secrets are kept as given; nothing here checks them for null or empty values.
     */
    private final String    _pusherAppKey;
    private final HttpHost  _searchHost;
    private final HttpHost  _waveformHost;
    private final String    _hockeyAppId;
    private final boolean   _hockeyAppCrashEnabled;
    private final boolean   _hockeyAppUpdateEnabled;
    private final String    _facebookAppId;
    private final String    _twitterConsumerKey;
    private final String    _twitterConsumerSecret;
    private final String    _userAgent;
    private final String    _gaTrackingId;
    private final boolean   _analyticsEnabled;
    private final HttpHost  _tubeHost;
    
    /**
     * All values are fixed here and there are no setters. Subclasses only choose how the
     * User-Agent is built.
     */
    public AppConfig(
        String storeAppId, 
        String appCodename,
        String appVersion, 
        String appReleaseDate, 
        String apiAppId, 
        HttpHost apiHost,
        HttpHost wwwHost,
        String pusherAppKey,
        HttpHost searchHost,
        HttpHost waveformHost,
        String hockeyAppId,
        boolean hockeyAppCrashEnabled,
        boolean hockeyAppUpdateEnabled,
        String facebookAppId,
        String twitterConsumerKey,
        String twitterConsumerSecret,
        String gaTrackingId,
        boolean enableGaTracking, 
        HttpHost tubeHost
    ) {
        _storeAppId = storeAppId;
        _appCodename = appCodename;
        _appVersion = appVersion;
        _appReleaseDate = appReleaseDate;
        _apiAppId = apiAppId;
        _apiHost = apiHost;
        _wwwHost = wwwHost;
        _pusherAppKey = pusherAppKey;
        _searchHost = searchHost;
        _waveformHost = waveformHost;
        _hockeyAppId = hockeyAppId;
        _hockeyAppCrashEnabled = hockeyAppCrashEnabled;
        _hockeyAppUpdateEnabled = hockeyAppUpdateEnabled;
        _facebookAppId = facebookAppId;
        _twitterConsumerKey = twitterConsumerKey;
        _twitterConsumerSecret = twitterConsumerSecret;
        // Runs after the fields above are set but before _gaTrackingId, _analyticsEnabled and
        // _tubeHost, so the override still sees those as null or false. It also runs before any
        // subclass field is initialized.
        _userAgent = _createDefaultUserAgent();
        _gaTrackingId = gaTrackingId;
        // The Google Analytics flag is stored as the general analytics switch read by
        // isAnalyticsEnabled.
        _analyticsEnabled = enableGaTracking;
        _tubeHost = tubeHost;
    }
    
    /** Get the app ID used with the API */
    public String getApiAppId() {
        return _apiAppId;
    }
    
    /**
     * Get the app codename
     */
    public String getAppCodename() {
        return _appCodename;
    }

    /**
     * Get the app version
     */
    public String getAppVersion() {
        return _appVersion;
    }

    /**
     * Get the app release date
     */
    public String getAppReleaseDate() {
        return _appReleaseDate;
    }
    
    /**
     * Get the HTTP API host info
     */
    public HttpHost getApiHost() {
        return _apiHost;
    }
    
    /**
     * Get the HTTP main website host info
     */
    public HttpHost getWwwHost() {
        return _wwwHost;
    }
    
    /**
     * Get the Pusher app key
     */
    public String getPusherAppKey() {
        return _pusherAppKey;
    }
    
    /**
     * Get the HTTP search engine info
     */
    public HttpHost getSearchHost() {
        return _searchHost;
    }
    
    /**
     * Get the HTTP waveform service info
     */
    public HttpHost getWaveformHost() {
        return _waveformHost;
    }
    
    /**
     * Get the HockeyApp app ID
     */
    public String getHockeyAppId() {
        return _hockeyAppId;
    }
    
    /**
     * Check if HockeyApp crash report is enabled
     */
    public boolean isHockeyAppCrashEnabled() {
        return _hockeyAppCrashEnabled;
    }
    
    /**
     * Check if HockeyApp update is enabled
     */
    public boolean isHockeyAppUpdateEnabled() {
        return _hockeyAppUpdateEnabled;
    }
    
    /**
     * Get the facebook app ID
     */
    public String getFacebookAppId() {
        return _facebookAppId;
    }
    
    /**
     * Get the Twitter consumer key
     */
    public String getTwitterConsumerKey() {
        return _twitterConsumerKey;
    }
    
    /**
     * Get the Twitter consumer secret
     */
    public String getTwitterConsumerSecret() {
        return _twitterConsumerSecret;
    }
    
    /**
     * Get the User Agent used by the app
     */
    public String getUserAgent() {
        return _userAgent;
    }
    
    /**
     * Check if Google Analytics tracking is enabled
     */
    public boolean isAnalyticsEnabled() {
        return _analyticsEnabled;
    }
    
    /**
     * Get the Google Analytics tracking ID
     */
    public String getGoogleAnalyticsTrackingId() {
        return _gaTrackingId;
    }
    
    /**
     * Create the default User-Agent
     */
    protected abstract String _createDefaultUserAgent();
}
