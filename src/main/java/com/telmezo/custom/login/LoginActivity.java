/*
 * Hosts the login screens in one fragment container, starting with LoginWallFragment, and closes
 * with result 2 when a sign-in succeeds. switchRootContent replaces the whole back stack, while
 * switchContent pushes one screen with slide animations. Both refresh analytics tracking
 * afterwards. Fragments show and hide the loading overlay, and the activity listens on the default
 * event bus from onCreate until onDestroy.
 */
package com.telmezo.custom.login;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.events.UserSignInSuccessEvent;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginActivity extends BaseActivity {
	
	private final Logger _logger = LoggerFactory.getLogger(LoginActivity.class); 
	private View _loadingView;
    
    /*
	 * Application Flow
	 */
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Result 3: login canceled, unless a successful sign in overrides it
        setResult(3, getIntent());
        // Slides this screen in from the bottom while the previous one holds; finish plays the
        // matching slide-out.
        overridePendingTransition(R.animator.slide_in_bottom, R.animator.hold);
        
        setContentView(R.layout.activity_login);
        switchRootContent(new LoginWallFragment());
         
        _loadingView = findViewById(R.id.login_loading);
        
        EventBus.getDefault().register(this);
    }
	
	@Override
	protected void onCreateActionBar(ActionBar actionBar, Bundle savedInstanceState) {
		super.onCreateActionBar(actionBar, savedInstanceState);
		actionBar.setCustomView(R.layout.actionbar_login);
	}
    

    
    /*
	 * Fragments
	 */
    
    public void switchRootContent(BaseFragment fragment) {
		
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // A null name with the inclusive flag pops every back stack entry, so the new fragment
        // becomes the root and Back leaves the activity.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE); 
		fragmentManager.beginTransaction()
			.replace(R.id.login_frame, fragment)
			.commit();
        
        // Runs the commit at once so the container already holds the new fragment when analytics
        // tracking is updated.
        fragmentManager.executePendingTransactions();
        
        updateAnalyticsTracking();
    }
	
	public void switchContent(BaseFragment fragment) {
		
        // A fragment that is already shown is ignored, so it is not pushed onto the back stack a
        // second time.
        if(fragment.equals(getSupportFragmentManager().findFragmentById(R.id.login_frame))) {
        	return;
        }
        
        final FragmentManager fragmentManager = getSupportFragmentManager();
		// The last two animations play when Back pops this entry.
		fragmentManager.beginTransaction()
			.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right)
			.replace(R.id.login_frame, fragment)
			.addToBackStack(null)
			.commit();

		fragmentManager.executePendingTransactions();
		
		updateAnalyticsTracking();
    }
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.animator.slide_out_bottom);
	}
	
	/*
	 * Loading
	 */
	
	public void showLoading() {
		_loadingView.setVisibility(View.VISIBLE);
	}
	
	public void hideLoading() {
		_loadingView.setVisibility(View.GONE);
	}
	
	
	@Override
	protected void onDestroy() {
		
		// Unregisters before teardown, matching the registration in onCreate, so no events reach a
		// destroyed activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
    /*
	 * Utils
	 */
    
	@Override
	protected BaseFragment _getCurrentlyVisibleFragment() {
		return (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.login_frame);
	}
	
	/*
	 * Events
	 */
	
	public void onEventMainThread(UserSignInSuccessEvent event) {
		_logger.info(String.format("Authenticated user %d via %s", event.getUser().getUserId(), event.getChannel().toString()));
		
		/*
		 * Report the successful login (result 2) to the
		 * calling activity and close the login screens
		 */
		setResult(2, getIntent());
		finish();
	}
}
