/*
 * Provides the options menu shared by activities built on it, with login, logout, refresh and help
 * items whose visibility follows the user's login state and the loaded show and app data. Manager
 * references are cached in onCreate and read by onPrepareOptionsMenu. Between onStart and onStop
 * the activity is registered on the default EventBus, so sign-in, sign-out and application-update
 * events invalidate the menu and its visibility is worked out again. Subclasses such as
 * MainActivity add their own onEventMainThread handlers, which rely on this same registration.
 */
package com.telmezo.custom;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.helpers.NotificationsHelper;
import com.telmezo.custom.login.LoginActivity;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.custom.support.CustomAppSupportManager;
import com.telmezo.lib.async.AsyncCallbackBase;
import com.telmezo.lib.async.AsyncCallbackMainThread;
import com.telmezo.lib.events.UserApplicationUpdateSuccessEvent;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.events.UserSignOutEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import de.greenrobot.event.EventBus;

/**
 * Base activity that manages the common options menu
 */
public abstract class MenuActivity extends BaseActivity {
    private UserManager _userManager;
    private DataManager _dataManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached here because onPrepareOptionsMenu reads both managers without null checks, so
        // they must be set before the menu is prepared.
        _userManager = Managers.getManager(UserManager.class);
        _dataManager = Managers.getManager(DataManager.class);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Registration is paired with the unregister in onStop, so event handlers run only while
        // the activity is started.
        EventBus.getDefault().register(this);
    }
    
    @Override
    protected void onStop() {
    	// Unregistering before super.onStop keeps events from reaching the activity during the
    	// rest of the stop.
    	EventBus.getDefault().unregister(this);
    	
    	super.onStop();
    }
    
    // ---------------------------------------------------------------------------------------
    // Menu related code
    // ---------------------------------------------------------------------------------------
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.menu, menu);
    	
    	return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Login button
    	MenuItem loginItem = menu.findItem(R.id.menu_login);
		loginItem.setVisible(!_userManager.isUserLogged());
    	
    	// Logout button
    	MenuItem logoutItem = menu.findItem(R.id.menu_logout);
		logoutItem.setVisible(_userManager.isUserLogged());
    	
    	// Refresh button - visible only when user is the show owner
    	MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
		// The author null check comes before getAuthor().getUserId(), and isUserLogged is checked
		// first, so a logged-out user or an authorless show hides the item without reaching the
		// user id comparison.
		refreshItem.setVisible(_userManager.isUserLogged() && _dataManager.getShow().getAuthor() != null && _userManager.getUser().getUserId() == _dataManager.getShow().getAuthor().getUserId());
		
    	// Help button - visible only if configured
    	MenuItem helpItem = menu.findItem(R.id.menu_help);
    	// A configured help email is the only condition for showing help.
    	helpItem.setVisible(_dataManager.getApp().getHelpEmail() != null);
    	
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Each handled item returns true; anything else goes to the base class and returns its
    	// result.
    	if (item.getItemId() == R.id.menu_login) {
    		_onMenuItemLoginClick();
    	}
    	else if (item.getItemId() == R.id.menu_logout) {
    		_onMenuItemLogoutClick();
    	}
    	else if (item.getItemId() == R.id.menu_help) {
    		_onMenuItemHelpClick();
    	}
    	else if (item.getItemId() == R.id.menu_refresh) {
    		_onMenuItemRefreshClick();
    	}
    	else {
    		// Let the base class handle any other item
    		return super.onOptionsItemSelected(item);
    	}
    	
    	return true;
    }
    
    protected void _onMenuItemLoginClick() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
    }
    
    protected void _onMenuItemLogoutClick() {
    	Managers.getManager(UserManager.class).logout();
    }
    
    protected void _onMenuItemHelpClick() {
		CustomAppSupportManager supportManager = Managers.getManager(CustomAppSupportManager.class);
		
		// On success the support email intent opens in a chooser titled with the support string;
		// on failure the error text is shown as a notification.
		supportManager.createSupportEmailIntent(new AsyncCallbackMainThread<Intent, String>(new AsyncCallbackBase<Intent, String>() {			
			@Override
			public void onSuccess(Intent result) {
				startActivity(Intent.createChooser(result, getString(R.string.support_title)));
			}
			
			@Override
			public void onFailure(String error) {
				NotificationsHelper.showNotification(getApplicationContext(), error);
			}
		}));
    }
    
    protected void _onMenuItemRefreshClick() {
    	// Passing true requests a sync even though onStart in MainActivity already syncs with
    	// false.
    	Managers.getManager(DataManager.class).syncData(true);
    }
    
	
	
	/**
	 * Invalidating the menu makes onPrepareOptionsMenu run again, so the login and logout items
	 * swap.
	 */
	public void onEventMainThread(UserSignInSuccessEvent event) {
		// Refresh menu
		supportInvalidateOptionsMenu();
	}
	
	public void onEventMainThread(UserSignOutEvent event) {
		// Refresh menu
		supportInvalidateOptionsMenu();
	}
	
	public void onEventMainThread(UserApplicationUpdateSuccessEvent event) {
		// Refresh menu
		supportInvalidateOptionsMenu();
	}
}
