package com.telmezo.custom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.player.PlayerFragment;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.custom.show.ShowFragment;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.audio.player.PlayerManager.LoadingState;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.events.ShowUpdateSuccessEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.support.HockeyAppService;
import com.telmezo.lib.user.UserManager;

/**
 * Hosts the show content in main_frame and the player in a right-side drawer. _playerVisible
 * mirrors the drawer and decides which fragment counts as visible and which action bar button
 * shows.
 */
public class MainActivity extends MenuActivity {
	private DrawerLayout _drawerLayout;
	private PlayerFragment _playerFragment;
	private boolean _playerVisible = false;
	private PlayerManager _playerManager;
	private HockeyAppService _hockeyApp;
	
	// Action bar
	private View _actionBarNormal, _actionBarRefresh;
	private ImageButton _actionBarPlayerCloseButton;
	private ImageButton _actionBarPlayerOpenButton;
	private TextView _actionBarTitle;
	
	public enum ActionBarState {
		NORMAL, REFRESH
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // Initialize the playerManager
        _playerManager = Managers.getManager(PlayerManager.class);
        
        // Configure the drawer
        _drawerLayout = (DrawerLayout) findViewById(R.id.main_layout);
        // Drawer callbacks also cover swipe gestures, which never go through _openPlayer or
        // _closePlayer.
        _drawerLayout.setDrawerListener(new DrawerChangeListener());
        
        // Initialize the player fragment
        _playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.main_drawer);
		        
        // After recreation the fragment manager has already restored the player into main_drawer.
        // A new one is added only when none is found, so a second player is never stacked.
        if (_playerFragment == null) {
        	_playerFragment = new PlayerFragment();
        	getSupportFragmentManager().beginTransaction().replace(R.id.main_drawer, _playerFragment).commit();
        }
        
        // Switch to the show fragment
        _switchRootContent(new ShowFragment());
        
        // HockeyApp initialization
		CustomAppConfig appConfig = CustomAppConfig.getCurrent();
		// Crash and update reporting are each enabled only if the app config allows it.
		_hockeyApp = new HockeyAppService(this, appConfig, appConfig.isHockeyAppCrashEnabled(), appConfig.isHockeyAppUpdateEnabled());
		_hockeyApp.checkForUpdates();
    }
    
	@Override
	protected void onCreateActionBar(ActionBar actionBar, Bundle savedInstanceState) {
		super.onCreateActionBar(actionBar, savedInstanceState);
        
		// Customize layout
		actionBar.setCustomView(R.layout.actionbar_main);
        
		_actionBarNormal = actionBar.getCustomView().findViewById(R.id.actionbar_normal);
		_actionBarRefresh = actionBar.getCustomView().findViewById(R.id.actionbar_refresh);
		_actionBarPlayerCloseButton = (ImageButton) actionBar.getCustomView().findViewById(R.id.actionbar_button_player_close);
		_actionBarPlayerOpenButton = (ImageButton) actionBar.getCustomView().findViewById(R.id.actionbar_button_player_open);
		_actionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_main_title);
		
		// Set listeners
		_actionBarPlayerCloseButton.setOnClickListener(new PlayerCloseButtonListener());
		_actionBarPlayerOpenButton.setOnClickListener(new PlayerOpenButtonListener());
		
		// Set data
		_actionBarTitle.setText(CustomAppConfig.getCurrent().getStoreAppName());
	}
	

	@Override
	protected BaseFragment _getCurrentlyVisibleFragment() {
		// While the player drawer is open, it is treated as the visible fragment instead of the
		// content in main_frame.
		if (_playerVisible) {
			return _playerFragment;
		}
		else {
			return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_frame);
		}
	}
    
    @Override
    protected void onStart() {
        // super.onStart registers this activity on the event bus. Loading changes made while
        // stopped were missed, so the current player state is replayed below as a synthetic event.
        super.onStart();
        
        // Sync user and data
        Managers.getManager(UserManager.class).syncUser(false);
        Managers.getManager(DataManager.class).syncData(false);
        
        // Sync player state
        onEventMainThread(new PlayerLoadingChangeEvent(_playerManager, _playerManager.getLoadingState(), _playerManager.getCurrentEpisode()));
        _updatePlayerLockState();
        
        // Deferred sync of the player visibility with the drawer state
		_drawerLayout.post(new DeferredDrawerSyncState());
		
		// Check for crashes
        _hockeyApp.checkForCrashes();
    }
        
    @Override
    public void onBackPressed() {
    	// If the player is currently opened:
    	// - if the player fragment handles the back button press, do nothing
    	// - otherwise close the player
    	if (_playerVisible) {
    		if (_playerFragment == null || !_playerFragment.onBackPressed()) {
    			_closePlayer();
    		}
    	}
    	else {
	    	// If is there a fragment currently visible which handles the back button press, 
	    	// then we delegate its management to the fragment, otherwise call the standard
	    	// method 
    		BaseFragment mainFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_frame);
    	
    		if (mainFragment == null || !mainFragment.onBackPressed()) {
    			super.onBackPressed();
    		}
    	}
    }
        
    public void setActionBarState(ActionBarState state) {
    	// The action bar views exist only after onCreateActionBar has run. Before that this call
    	// does nothing.
    	if (_actionBarNormal == null || _actionBarRefresh == null) {
    		return;
    	}
    	
    	_actionBarNormal.setVisibility(state == ActionBarState.NORMAL ? View.VISIBLE : View.GONE);
    	_actionBarRefresh.setVisibility(state == ActionBarState.REFRESH ? View.VISIBLE : View.GONE);
    }
    
    /**
     * The flag and button are updated right away rather than waiting for onDrawerOpened. That
     * callback later repeats the same update, which is harmless.
     */
    protected void _openPlayer() {
    	_playerVisible = true;
    	_updatePlayerButton();
    	_onPlayerVisibilityChange();
    	
    	_drawerLayout.openDrawer(Gravity.RIGHT);
    }
    
    protected void _closePlayer() {
    	_playerVisible = false;
    	_updatePlayerButton();
    	_onPlayerVisibilityChange();
    	
    	_drawerLayout.closeDrawer(Gravity.RIGHT);
    }
        
    private void _switchRootContent(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        
        // When fragment are switched we clean the back stack, in order to avoid to go back to the previous one
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        
        // Then replace the content with the new one
        fm.beginTransaction().replace(R.id.main_frame, fragment).commit();
        // Runs the replace now, so the new fragment is attached before analytics tracking reads
        // the state.
        fm.executePendingTransactions();
        
        // Force the analytics tracking
        updateAnalyticsTracking();
    }
        
    /**
     * With nothing loaded the drawer is locked closed, so the player cannot be swiped open empty.
     */
    private void _updatePlayerLockState() {
    	// The player should be locked to avoid being open if the loading state is
    	// UNLOADED
    	if (_playerManager.getLoadingState() != LoadingState.UNLOADED) {
    		_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
    	}
    	else {
    		_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
    	}
    }
    
    private void _updatePlayerButton() {
    	if (_playerVisible) {
    		_actionBarPlayerOpenButton.setVisibility(View.GONE);
    		_actionBarPlayerCloseButton.setVisibility(View.VISIBLE);
    	}
    	else {
    		// The open button is offered only when the player has something loaded, matching the
    		// lock rule.
    		_actionBarPlayerOpenButton.setVisibility(_playerManager.getLoadingState() != LoadingState.UNLOADED ? View.VISIBLE : View.GONE);
    		_actionBarPlayerCloseButton.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Entry points for drawer callbacks. These only sync state and never move the drawer
     * themselves.
     */
    private void _onPlayerOpened() {
    	_playerVisible = true;
    	_updatePlayerButton();
    	_onPlayerVisibilityChange();
    }
    
    private void _onPlayerClosed() {
    	_playerVisible = false;
    	_updatePlayerButton();
    	_onPlayerVisibilityChange();
    }
    
    /**
     * This method is called when the player is showed or hidden.
     */
    protected void _onPlayerVisibilityChange() {
    	// Notify to the player fragment that has been set the user visible hint
    	if (_playerFragment != null) {
    		// _playerVisible must already hold the new value when this runs.
    		_playerFragment.setUserVisibleHint(_playerVisible);
    	}
    	
    	// Force the analytics tracking
    	updateAnalyticsTracking();
    }
    
    
    
    private class DrawerChangeListener implements DrawerLayout.DrawerListener {
		@Override
		public void onDrawerStateChanged(int newState) {
			
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			_onPlayerOpened();
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			_onPlayerClosed();
		}
    }
    
    // Syncs the player visibility with the current drawer state
    private class DeferredDrawerSyncState implements Runnable {
		@Override
		public void run() {
			// Posted from onStart so it runs after the pending layout pass, when the restored
			// drawer state can be read.
			if (_drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
				_onPlayerOpened();
			}
			else {
				_onPlayerClosed();
			}
		}
    }
        
    private class PlayerCloseButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			_closePlayer();
		}
	}
    
    private class PlayerOpenButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			_openPlayer();
		}
	}
    
    
    
	public void onEventMainThread(PlayerLoadingChangeEvent event) {
		// Update the player button visibility
		_updatePlayerButton();
		
		// Update the lock state of the player
		_updatePlayerLockState();
		
		// Open the player automatically when the loading starts
		if (event.getState() == PlayerManager.LoadingState.LOADING) {
			// This also fires from the replay in onStart if loading is still in progress, which
			// reopens the player.
			_openPlayer();
		}
	}
	
	public void onEventMainThread(ShowUpdateSuccessEvent event) {
		// Replaces the store app name set in onCreateActionBar with the loaded show's title.
		_actionBarTitle.setText(event.getShow().getTitle());
	}
}
