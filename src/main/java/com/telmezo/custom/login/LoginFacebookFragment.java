/*
 * Runs the Facebook step of login. It opens a Facebook session, gathers the read permissions
 * public_profile and email and then publish_actions, shows the signed-in Facebook profile, and
 * signs in to the app with the session's access token. Every session change goes to
 * LoginFBSessionStatusListener, which redraws the view through _hydrateView and requests whichever
 * permissions are still missing. Lifecycle calls are forwarded to FacebookLifecycleHelper. Between
 * onAttach and onDetach the fragment listens on the default event bus, so it can hide the loading
 * overlay when a Facebook sign-in succeeds or fails.
 */
package com.telmezo.custom.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;
import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.helpers.FacebookLifecycleHelper;
import com.telmezo.custom.helpers.NotificationsHelper;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.events.UserSignInFailureEvent;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginFacebookFragment extends BaseFragment {

	private final Logger _logger = LoggerFactory.getLogger(LoginFacebookFragment.class); 
	
	private FacebookLifecycleHelper _fbSessionHelper;
	private Session.StatusCallback _fbSessionCallback;
	private ProfilePictureView _profilePictureView;
	private TextView _userNameView;
	private Button _loginAndProceedButton;
	private Button _changeUserButton;
	/**
	 * Set in onActivityCreated. When true, sign-in starts by itself once all permissions are
	 * granted, instead of waiting for the user to confirm the profile that is shown.
	 */
	private boolean _skipProfileConfirmation = false;
		
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
		// The callback and helper are built in onAttach, which runs before onCreate, so onCreate
		// can already call the helper.
		_fbSessionCallback = new LoginFBSessionStatusListener();
		_fbSessionHelper = new FacebookLifecycleHelper(activity, _fbSessionCallback);
		
        EventBus.getDefault().register(this);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
    	View view = inflater.inflate(R.layout.login_facebook, container, false);
    	
		_profilePictureView = (ProfilePictureView)view.findViewById(R.id.login_step_facebook_profile_pic);
    	_profilePictureView.setCropped(true);
		
    	_userNameView = (TextView)view.findViewById(R.id.login_step_facebook_profile_name);
    	_loginAndProceedButton = (Button)view.findViewById(R.id.login_step_facebook_login_button);
    	_changeUserButton = (Button)view.findViewById(R.id.login_step_facebook_logout_button);
    	
    	_hydrateView();
    	
    	return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _fbSessionHelper.onCreate(savedInstanceState);
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		/*
		 * Open the Facebook session if it isn't already open
		 */
		Session session = Session.getActiveSession();
		
		_logger.debug("Active session " + session.toString());
		_logger.debug("FB App installed? {}", _isFacebookAppInstalled());
		_logger.debug("FB Session has READ? {}", FacebookConfig.hasSessionReadPermissions(session));
		_logger.debug("FB Session has PUBLISH? {}", FacebookConfig.hasSessionPublishPermissions(session));
		
		// True only when the Facebook app is not installed and the session holds neither read nor
		// publish permissions. For example, an installed Facebook app, or a session already
		// holding public_profile and email, gives false, and the user must then press the button.
		_skipProfileConfirmation = !_isFacebookAppInstalled() && !FacebookConfig.hasSessionReadPermissions(session) && !FacebookConfig.hasSessionPublishPermissions(session); 
		_logger.debug("Skip confirmation? {}", _skipProfileConfirmation);

		// Only a session that is not open is opened here; _openFBSession further ignores sessions
		// that are not in a created state.
		if(!session.isOpened()) {
			_openFBSession();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		_fbSessionHelper.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		_fbSessionHelper.onPause();
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	_fbSessionHelper.onSaveInstanceState(outState);
    }
    
	@Override
	public void onDestroy() {
		_fbSessionHelper.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		EventBus.getDefault().unregister(this);
	    super.onDetach();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The open and permission requests are started with this fragment, so their results arrive
		// here and are passed to the helper.
		_fbSessionHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public String getAnalyticsViewName() {
		return "/login/facebook";
	}
	
	/*
	 * UI state
	 */
    
    private void _hydrateView() {
    	
    	Session session = Session.getActiveSession();
    	
    	// With an open session, the main button confirms the shown profile and signs in. Otherwise
    	// it starts Facebook login, and the change-user button is hidden.
    	if(session.isOpened()) {
    		_loadUserFacebookData(session);
    		_loginAndProceedButton.setText(R.string.login_step_facebook_selectuser);
    		_loginAndProceedButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					((LoginActivity)getActivity()).showLoading();
					// The overlay stays visible until a Facebook-channel sign-in event is handled
					// below.
					_doSignInWithFacebookToken();
				}
	        });
    		_changeUserButton.setVisibility(View.VISIBLE);
    		
    	} else {
    		_profilePictureView.setProfileId(null);
    		_userNameView.setText(null);
    		_loginAndProceedButton.setText(R.string.login_signin);
    		_loginAndProceedButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					_doFacebookLogin();
				}
	        });
    		_changeUserButton.setVisibility(View.GONE);
    	}
    	
        // Set on every redraw, because the change-user button exists in both states.
        _changeUserButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				_resetFBSession();
			}
        });
    }
    
    
    /*
	 * Sessions
	 */
    
    private void _doSignInWithFacebookToken() {
    	_logger.debug("_doSignInWithFacebookToken()");
    	
    	Session session = Session.getActiveSession();
    	final UserManager userManager = Managers.getManager(UserManager.class);
    	
    	// Nothing is returned here; the loading overlay is hidden only by the Facebook-channel
    	// sign-in events handled further down.
    	userManager.loginWithFacebook(session.getAccessToken());
    }
    
    private void _doFacebookLogin() {
    	_logger.debug("_doFacebookLogin()");
    	
    	Session session = Session.getActiveSession();
    	
    	// An open session still goes through a read-permission request, and a closed one is opened
    	// with the read permissions.
    	if(session.isOpened()) {
    		_requestBasicPermissions();
    	} else {
    		_openFBSession();
    	}
    }
    
    private void _resetFBSession() {
    	_logger.debug("_resetFBSession()");
    	// The helper ends the current Facebook session so that a different account can be chosen.
    	_fbSessionHelper.clearActiveSession();
    }
    
    private void _openFBSession() {
    	_logger.debug("_openFBSession()");
    	
    	Session session = Session.getActiveSession();
    	
    	// Only a session in CREATED or CREATED_TOKEN_LOADED is opened; any other state returns, so
    	// opening is never attempted on a session that is opening, open or closed.
    	if(session.getState() != SessionState.CREATED && session.getState() != SessionState.CREATED_TOKEN_LOADED) {
    		return;
    	}
    	
		// Passing this fragment makes the Facebook login screen report back through
		// onActivityResult here, and the shared status callback then receives the new state.
		Session.OpenRequest request = new Session.OpenRequest(this);
		request.setPermissions(FacebookConfig.getReadPermissions());
		request.setCallback(_fbSessionCallback);
		session.openForRead(request);
    }
    
    private void _requestBasicPermissions() {
    	_logger.debug("_requestBasicPermissions()");
    	
    	Session session = Session.getActiveSession();
    	
    	if(!session.isOpened()) {
    		return;
    	}
    	
    	// The callback checks what was granted once this request completes.
    	Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(this, FacebookConfig.getReadPermissions());
    	request.setCallback(_fbSessionCallback);
    	session.requestNewReadPermissions(request);
    }
    
    private void _requestPublishPermissions() {
    	_logger.debug("_requestPublishPermissions()");
    	
    	Session session = Session.getActiveSession();

    	if(!session.isOpened()) {
    		return;
    	}
    	
    	// Reached only from the status callback, and only after the read set is complete.
    	Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(this, FacebookConfig.getPublishPermissions());
    	request.setCallback(_fbSessionCallback);
    	session.requestNewPublishPermissions(request);
    }
    
    private void _loadUserFacebookData(final Session session) {
    	// Placeholder text shown until the asynchronous me request completes.
    	_userNameView.setText(getString(R.string.common_loading));
    	
    	final Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
    		  @Override
    		  public void onCompleted(GraphUser fbUser, Response response) {
    			  
    			  /*
    			   *  Skip profile data update in case the activity is not visible anymore
    			   *  or if the user login credentials has been changed/reset before Facebook
    			   *  callback has been run
    			   */
    			  if(getActivity() == null || getView() == null || Session.getActiveSession() != session) {
    				  return;
    			  }
    			  
    		      // A null user only clears the name; the profile picture keeps whatever it showed
    		      // before.
    		      if (fbUser != null) {
    		    	  _profilePictureView.setProfileId(fbUser.getId());
    		    	  _userNameView.setText(fbUser.getName());
    		      } else {
    		    	  _userNameView.setText("");
    		      }
    		      
    		      // An error is shown as a toast and logged, even when a user object was also
    		      // returned.
    		      if(response.getError() != null) {
    				  NotificationsHelper.showNotification(getActivity(), response.getError().getErrorMessage());
    				  _logger.error("Facebook error on request user data: " + response.getError().toString());
    			  }
    		  }
    	});
    	request.executeAsync();
    }
    
    /*
     * Login
     */
    
    public void onEventMainThread(UserSignInSuccessEvent event) {
    	// Only Facebook-channel events are handled, so sign-ins through other screens leave this
    	// overlay alone.
    	if(event.getChannel() == UserManager.LoginChannel.FACEBOOK) {
    		((LoginActivity)getActivity()).hideLoading();
    	}
    }
    
    public void onEventMainThread(UserSignInFailureEvent event) {
    	if(event.getChannel() == UserManager.LoginChannel.FACEBOOK) {
    		((LoginActivity)getActivity()).hideLoading();
    		NotificationsHelper.showNotification(getActivity(), event.getMessage());
    	}
    }
    
    /*
     * Private utils
     */
    
    private class LoginFBSessionStatusListener implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			
			_logger.info("FB session updated: {}", session);
			
            // The view is redrawn only while it exists, because a callback can arrive before
            // onCreateView or after the view is gone.
            if(getView() != null) {
				_hydrateView();
			}
            
            switch(state) {
			case OPENED:
			case OPENED_TOKEN_UPDATED:
	            // Permissions are gathered one step per callback. Missing read permissions are
	            // requested first, publish permissions only once the read set is complete, and
	            // sign-in starts only when both sets are present.
	            if(!FacebookConfig.hasSessionReadPermissions(session)) {
	            	_logger.info("Missing read permissions");
	            	_requestBasicPermissions();
	            } else if(!FacebookConfig.hasSessionPublishPermissions(session)) {
	            	_logger.info("Missing publish permissions");
	            	_requestPublishPermissions();
	            } else {
	            	_logger.info("All permissions granted");
	            	// Without the skip flag, the user confirms through the button that
	            	// _hydrateView set up.
	            	if(_skipProfileConfirmation) {
	            		((LoginActivity)getActivity()).showLoading();
	    				_doSignInWithFacebookToken();
	    			}
	            }
	            break;
	            
			// A failed login clears the session so the user can start over.
			case CLOSED_LOGIN_FAILED:
				_resetFBSession();
				break;
				
			default:
				break;
            }
		}
    }
    
    public static class FacebookConfig {
    	
    	public static List<String> getReadPermissions() {
    		
    		List<String> permissions = new ArrayList<String>();
    		permissions.add("public_profile");
    		permissions.add("email");
    		
    		return permissions;
    	}
    	
    	public static List<String> getPublishPermissions() {
    		
    		List<String> permissions = new ArrayList<String>();
    		permissions.add("publish_actions");
    		
    		return permissions;
    	}
    	
    	public static boolean hasSessionReadPermissions(Session session) {
    		// containsAll needs every listed permission, and extra granted ones don't matter; for
    		// example, a session holding only public_profile gives false.
    		return session.getPermissions().containsAll(getReadPermissions());
    	}
    	
    	public static boolean hasSessionPublishPermissions(Session session) {
    		return session.getPermissions().containsAll(getPublishPermissions());
    	}
    }
    
    private boolean _isFacebookAppInstalled() {
    	
    	PackageManager pm = getActivity().getPackageManager();
    	boolean installed;
    	
        try {
        	// getApplicationInfo throws NameNotFoundException when this package is absent, and
        	// that exception is how a missing app is detected.
        	pm.getApplicationInfo("com.facebook.katana", PackageManager.GET_META_DATA);
        	installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        	installed = false;
        }
        
        return installed;
    }
}
