/*
 * Fills in the app-specific parts of the SupportManager base: the subject line and the recipient
 * address for support requests. The base class gets every constructor argument except the
 * DataManager, which is kept here to read the help address.
 */
package com.telmezo.custom.support;

import android.content.Context;

import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.lib.async.AsyncManager;
import com.telmezo.lib.config.AppConfig;
import com.telmezo.lib.config.AppEnvironment;
import com.telmezo.lib.support.SupportManager;
import com.telmezo.lib.user.UserManager;

import java.io.File;

public class CustomAppSupportManager extends SupportManager {
	
	private DataManager _dataManager;
	
	/**
	 * Constructor.
	 * @param context
	 * @param config
	 */
	public CustomAppSupportManager(Context context, AppEnvironment environment, AppConfig config, AsyncManager asyncManager, UserManager userManager, DataManager dataManager, File appLogsDir) {
		super(context, environment, config, asyncManager, userManager, appLogsDir);
		
		_dataManager = dataManager;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String _getSubject() {
		return "Android App - "+CustomAppConfig.getCurrent().getStoreAppName(); 
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String _getSupportEmailAddress() {
		// Read on each call, so it follows the app data currently held by the DataManager.
		return _dataManager.getApp().getHelpEmail();
	}
	
}
