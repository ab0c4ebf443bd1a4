package com.telmezo.lib.support;

import android.app.Activity;

import com.telmezo.lib.config.AppConfig;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers crash reports and update checks with the HockeySDK for the configured HockeyApp
 * app ID, each only when its flag is on.
 */
public class HockeyAppService {
	
	private final Logger _logger = LoggerFactory.getLogger(HockeyAppService.class);
	
	private final Activity _activity;
	private final String _appId;
	private final boolean _crashEnabled;
	private final boolean _updateEnabled;
	
	/**
	 * Constructor.
	 * @param activity			The activity the SDK shows its dialogs on
	 * @param config			Gives the HockeyApp app ID
	 * @param crashEnabled		Whether crash reports are sent
	 * @param updateEnabled		Whether updates are checked
	 */
	public HockeyAppService(Activity activity, AppConfig config, boolean crashEnabled, boolean updateEnabled) {
		_activity = activity;
		_appId = config.getHockeyAppId();
		_crashEnabled = crashEnabled;
		_updateEnabled = updateEnabled;
	}
	
	/**
	 * Check for a new app version (does nothing when updates are disabled).
	 */
	public void checkForUpdates() {
		if (_updateEnabled) {
			_logger.debug("Checking for HockeyApp updates");
			UpdateManager.register(_activity, _appId);
		}
	}
	
	/**
	 * Send the stored crash reports (does nothing when crash reports are disabled).
	 */
	public void checkForCrashes() {
		if (_crashEnabled) {
			_logger.debug("Checking for HockeyApp crash reports");
			CrashManager.register(_activity, _appId);
		}
	}
}
