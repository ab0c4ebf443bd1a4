/*
 * Fixes the app environment for this build: getEnvironment always returns PROD.
 */
package com.telmezo.custom.config;

import com.telmezo.lib.config.AppEnvironment;

public class CustomAppEnvironment {
	
	public static AppEnvironment getEnvironment() {
		return AppEnvironment.PROD;
	}

}
