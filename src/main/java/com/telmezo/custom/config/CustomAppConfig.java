/*
 * Holds the configuration of this custom Android app. Most settings go to AppConfig, and the store
 * app name and the numeric user app id are kept here. It adds fixed site, store-listing and
 * referrer strings, and it builds the default user agent from the app version, the release date
 * and device details. setCurrent and getCurrent share one static instance, and getCurrent returns
 * null until setCurrent has run.
 */
package com.telmezo.custom.config;

import android.os.Build;

import com.telmezo.android.http.HttpHost;
import com.telmezo.lib.config.AppConfig;

import java.util.Locale;

public class CustomAppConfig extends AppConfig {
	
	private final String _storeAppName;
	private final int _userAppId;
	/**
	 * Process-wide instance shared by setCurrent and getCurrent; anyone reading it before it is
	 * set gets null.
	 */
	private static CustomAppConfig _current;
	
	public CustomAppConfig(String storeAppId, String storeAppName, String appCodename, String appVersion, String appReleaseDate, int userAppId, String apiAppId, HttpHost api, HttpHost www, String pusherAppKey, HttpHost search, HttpHost waveform, String hockeyAppId, boolean hockeyAppCrashEnabled, boolean hockeyAppUpdateEnabled, String facebookAppId, String twitterConsumerKey, String twitterConsumerSecret, String gaTrackingId, boolean analyticsEnabled, HttpHost tubeHost) {
		// Every argument except storeAppName and userAppId is handed to AppConfig, in the same
		// order as received.
		super(storeAppId, appCodename, appVersion, appReleaseDate, apiAppId, api, www, pusherAppKey, search, waveform, hockeyAppId, hockeyAppCrashEnabled, hockeyAppUpdateEnabled, facebookAppId, twitterConsumerKey, twitterConsumerSecret, gaTrackingId, analyticsEnabled, tubeHost);
		
		_storeAppName = storeAppName;
		_userAppId = userAppId;
	}
	
	public String getStoreAppName() {
		return _storeAppName;
	}
	
	public int getUserAppId() {
		return _userAppId;
	}
	
	public String getTelmezoSiteUrl() {
		return "http://www.telmezo.com";
	}
	
	public String getTelmezoAppUrl() {
		return "https://play.google.com/store/apps/details?id=com.telmezo.android";
	}

	public String getReferrer() {
		return "Android-Custom";
	}
	
	/**
	 * Produces e.g. "Telmezo Custom App for Android 2.1 release:R (Brand Model; Android 4.4;
	 * en_US)" from the app version, release date, device brand and model, OS release and default
	 * locale.
	 */
	@Override
	protected String _createDefaultUserAgent() {
		String appName = "Telmezo Custom App for Android";
		String deviceName = Build.BRAND + " " + Build.MODEL;
		String osVersion = "Android " + Build.VERSION.RELEASE;
		String deviceCulture = Locale.getDefault().toString();
		
		// Build and the default Locale are read on each call, so the string reflects the device
		// and locale at the moment it is built.
		return String.format("%s %s release:%s (%s; %s; %s)", appName, getAppVersion(), getAppReleaseDate(), deviceName, osVersion, deviceCulture);
	}

	public static void setCurrent(CustomAppConfig config) {
		_current = config;
	}
	
	public static CustomAppConfig getCurrent() {
		return _current;
	}
}
