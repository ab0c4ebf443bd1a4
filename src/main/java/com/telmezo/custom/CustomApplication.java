/*
 * Builds the app-wide config and managers once per process. Config values come from resources into
 * a CustomAppConfig that is made current, and hosts go through _getHost so a system property can
 * redirect them. Every manager shares the default EventBus, and several share one ApiManager and
 * one CustomUserConfig. Each is registered in Managers, where screens fetch it by class. Each
 * manager is built after the managers passed to its constructor, so reordering the register calls
 * can break that dependency. Universal Image Loader is set up last.
 */
package com.telmezo.custom;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telmezo.android.http.HttpHost;
import com.telmezo.custom.analytics.AnalyticsManager;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.config.CustomAppEnvironment;
import com.telmezo.custom.config.CustomUserConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.custom.support.CustomAppSupportManager;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.async.AsyncManager;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.episode.EpisodeManager;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.realtime.EpisodeRealtimeManager;
import com.telmezo.lib.user.UserActionsManager;
import com.telmezo.lib.user.UserManager;
import com.telmezo.lib.util.TimerManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Builds the app's config from its resources and every manager, once, and registers them in
 * Managers.
 */
public class CustomApplication extends Application {

	/**
	 * The logger of the app's own classes (slf4j hands their lines to java.util.logging), held so
	 * that its file handler stays.
	 */
	private static final Logger APP_LOGGER = Logger.getLogger("com.telmezo");

	@Override
	public void onCreate() {
		// The framework requires super.onCreate before the app does its own setup.
		super.onCreate();

		// Arguments are positional, so their order must match CustomAppConfig's constructor; host
		// values are parsed by _getHost, the rest are read straight from resources.
		CustomAppConfig config = new CustomAppConfig(
			getString(R.string.config_store_app_id),
			getString(R.string.config_store_app_name),
			getString(R.string.config_app_codename),
			getString(R.string.config_app_version),
			getString(R.string.config_app_release_date),
			getResources().getInteger(R.integer.config_user_app_id),
			getString(R.string.config_api_app_id),
			_getHost(R.string.config_api_host),
			_getHost(R.string.config_www_host),
			getString(R.string.config_realtime_key),
			_getHost(R.string.config_search_host),
			_getHost(R.string.config_waveform_host),
			getString(R.string.config_hockeyapp_id),
			getResources().getBoolean(R.bool.config_hockeyapp_crash_enabled),
			getResources().getBoolean(R.bool.config_hockeyapp_update_enabled),
			getString(R.string.config_facebook_app_id),
			getString(R.string.config_twitter_consumer_key),
			getString(R.string.config_twitter_consumer_secret),
			getString(R.string.config_ga_tracking_id),
			getResources().getBoolean(R.bool.config_analytics_enabled),
			_getHost(R.string.config_tube_host));
		CustomAppConfig.setCurrent(config);

		// The same directory goes to CustomAppSupportManager below, so that manager sees the files
		// written here.
		File logsDir = new File(getFilesDir(), "logs");
		// The file handler is added before any manager is built, so app lines logged during their
		// construction already reach the files.
		_logToFiles(logsDir);

		EventBus bus = EventBus.getDefault();
		// One CustomUserConfig over the private "telmezo" preferences is shared by ApiManager,
		// UserManager and DataManager.
		CustomUserConfig userConfig = new CustomUserConfig(getSharedPreferences("telmezo", Context.MODE_PRIVATE));

		// The value each register call returns is kept only where a later constructor needs it.
		TimerManager timerManager = Managers.register(new TimerManager());
		AsyncManager asyncManager = Managers.register(new AsyncManager());
		ApiManager api = Managers.register(new ApiManager(bus, config.getApiHost(), config.getWwwHost(), config.getSearchHost(), config.getWaveformHost(), config.getUserAgent(), config.getApiAppId(), userConfig));
		UserManager userManager = Managers.register(new UserManager(bus, asyncManager, api, userConfig, getCacheDir()));
		DataManager dataManager = Managers.register(new DataManager(bus, api, userConfig, config.getUserAppId()));
		// PlayerManager gets its timer from the TimerManager built above.
		Managers.register(new PlayerManager(bus, api, timerManager.getSwissTimer(), config.getReferrer()));
		Managers.register(new UserActionsManager(bus, api, userManager));
		Managers.register(new EpisodeManager(bus, asyncManager, api, getCacheDir()));
		// The realtime host is read here through _getHost, not from the config.
		Managers.register(new EpisodeRealtimeManager(config.getPusherAppKey(), _getHost(R.string.config_realtime_host)));
		Managers.register(new CustomAppSupportManager(this, CustomAppEnvironment.getEnvironment(), config, asyncManager, userManager, dataManager, logsDir));
		Managers.register(new AnalyticsManager(bus, this, dataManager, config.getGoogleAnalyticsTrackingId(), config.isAnalyticsEnabled()));

		// By default, images are cached in memory and on disk.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
			.defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build())
			.build());
	}

	/**
	 * Writes the app's own log lines also to the logs dir, whose files the support email attaches:
	 * two files of 256 KB at most, the oldest lines dropped.
	 */
	private static void _logToFiles(File logsDir) {
		// The result of mkdirs is not checked; if the directory cannot be made, FileHandler fails
		// below and the IOException is caught.
		logsDir.mkdirs();
		try {
			// %g is the generation number, giving app0.log and app1.log of at most 262144 bytes
			// each; append is true, so lines from earlier runs stay until rotation drops them.
			FileHandler handler = new FileHandler(new File(logsDir, "app%g.log").getPath(), 256 * 1024, 2, true);
			handler.setFormatter(new SimpleFormatter());
			APP_LOGGER.addHandler(handler);
		}
		catch (IOException e) {
			// The app keeps running; this warning goes only to the handlers the logger already
			// had.
			APP_LOGGER.log(Level.WARNING, "Unable to write the logs to " + logsDir, e);
		}
	}

	/**
	 * A host from the config resources. The system property "telmezo." + the resource name, when
	 * set, points it elsewhere (a stand-in server on this machine, for instance).
	 */
	private HttpHost _getHost(int resId) {
		// The entry name is the resource's own name, for example config_api_host, giving the
		// property telmezo.config_api_host.
		String name = getResources().getResourceEntryName(resId);
		// When the property is unset, the string resource is used.
		return HttpHost.create(System.getProperty("telmezo." + name, getString(resId)));
	}
}
