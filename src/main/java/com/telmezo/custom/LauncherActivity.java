/*
 * Entry screen that waits for DataManager to reach INITIALIZED, then opens MainActivity and
 * finishes. If DataManager falls back to UNINITIALIZED, it shows a retry button, which runs the
 * load again.
 */
package com.telmezo.custom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.data.DataManagerStateChangeEvent;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.managers.Managers;

import de.greenrobot.event.EventBus;

/**
 * First screen: loads the show and app data through DataManager (cache first, else the API), opens
 * MainActivity once they are there and offers a retry when the load fails.
 */
public class LauncherActivity extends Activity {

	private DataManager _dataManager;
	private View _loadingView;
	private View _retryView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);

		_dataManager = Managers.getManager(DataManager.class);
		_loadingView = findViewById(R.id.launcher_loading);
		_retryView = findViewById(R.id.launcher_retry);

		findViewById(R.id.launcher_retry_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_load();
			}
		});

		// Registered before the first load, so a state event posted during init is not missed.
		EventBus.getDefault().register(this);
		_load();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	private void _load() {
		_retryView.setVisibility(View.GONE);
		_loadingView.setVisibility(View.VISIBLE);

		// If the data is already loaded, MainActivity opens without a new init.
		if (_dataManager.getState() == DataManager.State.INITIALIZED) {
			_openMain();
		} else {
			// The outcome arrives as a DataManagerStateChangeEvent.
			_dataManager.init();
		}
	}

	private void _openMain() {
		startActivity(new Intent(this, MainActivity.class));
		// Finishing keeps Back in MainActivity from returning here.
		finish();
	}

	public void onEventMainThread(DataManagerStateChangeEvent event) {
		if (event.getState() == DataManager.State.INITIALIZED) {
			_openMain();
		} else if (event.getState() == DataManager.State.UNINITIALIZED) {
			// Other states keep the loading view shown.
			_loadingView.setVisibility(View.GONE);
			_retryView.setVisibility(View.VISIBLE);
		}
	}
}
