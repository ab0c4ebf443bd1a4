package com.telmezo.lib.support;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.telmezo.lib.R;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.async.AsyncCallback;
import com.telmezo.lib.async.AsyncManager;
import com.telmezo.lib.config.AppConfig;
import com.telmezo.lib.config.AppEnvironment;
import com.telmezo.lib.user.UserManager;
import com.telmezo.lib.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the support email: subclasses give its recipient and subject; the body describes the
 * app, the device and the signed-in user, and the app's logs are attached compressed.
 */
public abstract class SupportManager {
	
	/**
	 * Names of the files the logs are gathered into, outside the logs dir.
	 */
	private static final String LOGS_FILENAME = "app-logs.txt";
	private static final String LOGS_ARCHIVE_FILENAME = "app-logs.zip";
	
	private final Logger _logger = LoggerFactory.getLogger(SupportManager.class);
	
	private final Context _context;
	private final AppEnvironment _environment;
	private final AppConfig _config;
	private final AsyncManager _asyncManager;
	private final UserManager _userManager;
	private final File _appLogsDir;
	
	/**
	 * Constructor.
	 * @param context
	 * @param environment	The environment the app runs against
	 * @param config		Gives the app codename, version and release date
	 * @param asyncManager	Runs the intent creation off the main thread
	 * @param userManager	Gives the signed-in user
	 * @param appLogsDir	The dir whose files are attached (may be missing or empty)
	 */
	public SupportManager(Context context, AppEnvironment environment, AppConfig config, AsyncManager asyncManager, UserManager userManager, File appLogsDir) {
		_context = context;
		_environment = environment;
		_config = config;
		_asyncManager = asyncManager;
		_userManager = userManager;
		_appLogsDir = appLogsDir;
	}
	
	/**
	 * Build, off the main thread, the send intent of the support email. The callback gets it on
	 * the background thread (wrap it in an AsyncCallbackMainThread to use it in the UI), or a
	 * message on failure.
	 */
	public void createSupportEmailIntent(final AsyncCallback<Intent, String> callback) {
		_asyncManager.execute(new Runnable() {
			@Override
			public void run() {
				Intent intent = null;
				String error = null;
				
				try {
					intent = _createSupportEmailIntent();
					
					if (intent == null) {
						error = _context.getString(R.string.support_error_no_address);
					}
				}
				catch (Exception e) {
					_logger.error("Unable to create the support email", e);
					error = _context.getString(R.string.support_error);
				}
				
				if (intent != null) {
					callback.onSuccess(intent);
				}
				else {
					callback.onFailure(error);
				}
				
				callback.onDone();
			}
		});
	}
	
	/**
	 * Get the support email subject
	 */
	protected abstract String _getSubject();
	
	/**
	 * Get the support email recipient (null when there is none)
	 */
	protected abstract String _getSupportEmailAddress();
	
	/**
	 * The send intent, or null when there is no recipient. Runs off the main thread.
	 */
	private Intent _createSupportEmailIntent() {
		String address = _getSupportEmailAddress();
		
		if (address == null || address.trim().length() == 0) {
			return null;
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_SUBJECT, _getSubject());
		intent.putExtra(Intent.EXTRA_TEXT, _createBody());
		
		// The logs are a help, not a must: without them the email still goes
		File logsArchive = _compressLogs();
		if (logsArchive != null) {
			// A content:// link of the app's FileProvider ("<package>.fileprovider", over the cache dirs)
			intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(_context, _context.getPackageName() + ".fileprovider", logsArchive));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		
		return intent;
	}
	
	/**
	 * The email body: room for the user's text, then the app, environment, device and user.
	 */
	private String _createBody() {
		User user = _userManager.getUser();
		StringBuilder body = new StringBuilder();
		
		body.append("\n\n\n----------\n");
		body.append("App: ").append(_config.getAppCodename())
			.append(" ").append(_config.getAppVersion())
			.append(" (release ").append(_config.getAppReleaseDate()).append(")\n");
		body.append("Environment: ").append(_environment).append("\n");
		body.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
			.append(", Android ").append(Build.VERSION.RELEASE)
			.append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
		
		if (user != null) {
			body.append("User: ").append(user.getFullname())
				.append(" (ID ").append(user.getUserId()).append(")\n");
		}
		else {
			body.append("User: not signed in\n");
		}
		
		return body.toString();
	}
	
	/**
	 * Join the files of the logs dir, oldest first, into one file and compress it. Returns the
	 * archive, or null when there are no logs or they could not be compressed.
	 */
	private File _compressLogs() {
		File[] files = _appLogsDir != null ? _appLogsDir.listFiles() : null;
		List<File> logs = new ArrayList<File>();
		
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.length() > 0) {
					logs.add(file);
				}
			}
		}
		
		if (logs.isEmpty()) {
			return null;
		}
		
		File[] sortedLogs = logs.toArray(new File[logs.size()]);
		Arrays.sort(sortedLogs, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				int byDate = Long.compare(a.lastModified(), b.lastModified());
				return byDate != 0 ? byDate : a.getName().compareTo(b.getName());
			}
		});
		
		// The archive is read by the mail app, so it goes to the external cache when there is one
		File outputDir = _context.getExternalCacheDir() != null ? _context.getExternalCacheDir() : _context.getCacheDir();
		File joined = new File(outputDir, LOGS_FILENAME);
		File archive = new File(outputDir, LOGS_ARCHIVE_FILENAME);
		
		// appendFile appends, so the last run's file goes first
		joined.delete();
		archive.delete();
		
		for (File log : sortedLogs) {
			if (!FileUtil.appendFile(joined, log)) {
				_logger.warn("Unable to gather the log file {}", log.getName());
			}
		}
		
		boolean compressed = joined.exists() && FileUtil.compressFile(archive, joined, LOGS_FILENAME);
		joined.delete();
		
		return compressed ? archive : null;
	}
}
