package com.telmezo.lib.config;

/**
 * The environment the app runs against.
 */
public enum AppEnvironment {
	PROD
}
