package com.telmezo.custom;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.telmezo.custom.analytics.AnalyticsManager;
import com.telmezo.lib.managers.Managers;

/**
 * Base of the app's screens: hands the action bar to onCreateActionBar and sends a page view of the
 * visible fragment to analytics.
 */
public abstract class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			onCreateActionBar(actionBar, savedInstanceState);
		}
	}

	/**
	 * Shows the custom view in place of the title. Subclasses set their custom view after calling
	 * through.
	 */
	protected void onCreateActionBar(ActionBar actionBar, Bundle savedInstanceState) {
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	/**
	 * Sends a page view named by the currently visible fragment. Nothing is sent while no fragment
	 * is shown or the fragment has no name.
	 */
	public void updateAnalyticsTracking() {
		BaseFragment fragment = _getCurrentlyVisibleFragment();
		AnalyticsManager analyticsManager = Managers.getManager(AnalyticsManager.class);

		if (fragment != null && fragment.getAnalyticsViewName() != null && analyticsManager != null) {
			analyticsManager.trackPageview(fragment.getAnalyticsViewName());
		}
	}

	protected abstract BaseFragment _getCurrentlyVisibleFragment();
}
