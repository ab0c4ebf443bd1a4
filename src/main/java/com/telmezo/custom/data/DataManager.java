/*
 * Loads and keeps the current Show and UserApplication for one app id and tracks progress in a
 * three-step State. init must be called first: it uses the copy cached in CustomUserConfig if that
 * copy holds both a show and an application, and otherwise fetches from the API. syncData fetches
 * again only once the manager is INITIALIZED and, unless forced, not within six hours of the last
 * update. Every successful load passes through _updateData, which stores the data, caches it and
 * posts update events, and each state change is posted as a DataManagerStateChangeEvent.
 */
package com.telmezo.custom.data;

import com.telmezo.custom.config.CustomUserConfig;
import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiCallbackMainThread;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.Show;
import com.telmezo.lib.api.resources.UserApplication;
import com.telmezo.lib.api.resources.UserApplicationData;
import com.telmezo.lib.events.ShowUpdateSuccessEvent;
import com.telmezo.lib.events.UserApplicationUpdateSuccessEvent;
import com.telmezo.lib.events.UserFollowChangeEvent;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.events.UserSignOutEvent;

import de.greenrobot.event.EventBus;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataManager {

	private final Logger _logger;
	private final ApiManager _api;
	private final EventBus _eventBus;
	private final int _appId;
	private final CustomUserConfig _userConfig;
	
	private State _state;
	private long _lastSync;
	private Show _currShow;
	private UserApplication _currApp;
	
	public DataManager(EventBus eventBus, ApiManager api, CustomUserConfig userConfig, int appId) {
		_appId = appId;
		_eventBus = eventBus;
		_logger = LoggerFactory.getLogger(DataManager.class);
		_api = api;
		_lastSync = 0;
		_state = State.UNINITIALIZED;
		_userConfig = userConfig;
		
		// Registering here lets the onEventMainThread handlers below receive follow, sign-in and
		// sign-out events from this bus.
		eventBus.register(this);		
	}
	
	public State getState() {
		return _state;
	}
	
	public void init() {
		
		// Only an uninitialized manager starts loading; a failed first load drops back to
		// UNINITIALIZED, so init can be retried.
		if(_state != State.UNINITIALIZED) {
			return;
		}
		
		_logger.info("Data manager - initializing");
		_updateState(State.INITIALIZING);
		
		UserApplicationData data = _userConfig.getUserApplicationData(); 
		
		// The cache is used only when it holds both parts; a partial or missing copy falls through
		// to an API request.
		if(data != null && data.getShow() != null && data.getApplication() != null) {
			_updateData(data);
		} else {
			_api.getUserApplicationData(_appId).notify(new ApiCallbackMainThread<UserApplicationData>(new SyncDataCallback()));
		}
	}
	
	public void syncData(boolean force) {
		
		if(_state != State.INITIALIZED) {
			return;
		}
		
		if(!force) {
			
			long now = new Date().getTime();
			
			// Six hours is 21,600,000 ms; for example, an unforced sync two hours after the last
			// update returns here without a request.
			if(now - _lastSync < 1000*60*60*6) {
				return;
			}
		}

		_logger.info("Data manager - synching data");
		_api.getUserApplicationData(_appId, force).notify(new ApiCallbackMainThread<UserApplicationData>(new SyncDataCallback()));
	}
	
	public int getAppId() {
		return _appId;
	}
	
	public Show getShow() {
		return _currShow;
	}
	
	public UserApplication getApp() {
		return _currApp;
	}
	
	public void onEventMainThread(UserFollowChangeEvent event) {
		
		// Keeps the cached author's fan flag in step with a follow change for that same user id.
		if(_currShow != null && _currShow.getAuthor() != null && _currShow.getAuthor().getUserId() == event.getUserId()) {
			_currShow.getAuthor().setFan(event.isFollowing());
		}
	}
	
	public void onEventMainThread(UserSignInSuccessEvent event) {
		syncData(true);
	}
	
	public void onEventMainThread(UserSignOutEvent event) {
		
		// After sign-out the author is marked as not followed and the show is posted again so
		// listeners refresh it.
		if(_currShow != null && _currShow.getAuthor() != null) {
			_currShow.getAuthor().setFan(false);
			_eventBus.post(new ShowUpdateSuccessEvent(_currShow));
		}
	}
	
	private void _updateState(State state) {
		
		// A change event is posted only when the state actually differs.
		if(state != _state) {
			_state = state;
			_eventBus.post(new DataManagerStateChangeEvent(state));
		}
	}
	
	private void _updateData(UserApplicationData data) {
		_currShow = data.getShow();
		_currApp = data.getApplication();
		_lastSync = new Date().getTime();
		_updateState(State.INITIALIZED);
		
		// Every successful load, including one taken from the cache, rewrites the cache and
		// restarts the six-hour window through _lastSync.
		_userConfig.setUserApplicationData(data);
		
		_eventBus.post(new ShowUpdateSuccessEvent(data.getShow()));
		_eventBus.post(new UserApplicationUpdateSuccessEvent(data.getApplication()));
	}
	
	
	private class SyncDataCallback extends ApiCallbackBase<UserApplicationData> {
		
		@Override
		public void onSuccess(UserApplicationData response) {
			
			// A response missing the show or the application is handled as a failure with code
			// 400.
			if(response.getShow() == null || response.getApplication() == null) {
				onFailure(new ApiError(400, "Unable to parse user application data"));
				return;
			}
			
			_logger.info("Data manager - " + (_state == State.INITIALIZING ? "initialized" : "successfully synched"));
			_updateData(response);
		}

		@Override
		public void onFailure(ApiError error) {
			_logger.warn("Data manager - " + (_state == State.INITIALIZING ? "unable to initialize" : "unable to synch data") + ": " + error.getMessage());
			
			// A failed sync after initialization keeps the old data and state; only a failed first
			// load resets to UNINITIALIZED.
			if(_state != State.INITIALIZED) {
				_updateState(State.UNINITIALIZED);
			}
		}
	}

	public enum State {
		UNINITIALIZED,
		INITIALIZING,
		INITIALIZED
	}
}
