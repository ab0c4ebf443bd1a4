/*
 * Shows details of the current show: contact entries, description, an author card with a follow
 * toggle, and two promo links taken from CustomAppConfig. Data is read from DataManager and
 * UserManager in onActivityCreated and refreshed by EventBus events for show updates, app updates,
 * follow changes and sign-out. Following or unfollowing the author goes through ensureLogin with a
 * request code and the author id in a Bundle; onEnsureLoginResult then performs the action or
 * rolls the toggle back. The follow toggle carries the app's skin selection tint only while it is
 * checked.
 */
package com.telmezo.custom.show;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.api.resources.Image;
import com.telmezo.lib.api.resources.Show;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.api.resources.UserApplication;
import com.telmezo.lib.api.resources.UserStatistics;
import com.telmezo.lib.events.ShowUpdateSuccessEvent;
import com.telmezo.lib.events.UserApplicationUpdateSuccessEvent;
import com.telmezo.lib.events.UserFollowChangeEvent;
import com.telmezo.lib.events.UserSignOutEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.share.OpenExternalLinksOnClick;
import com.telmezo.lib.user.UserActionsManager;
import com.telmezo.lib.user.UserManager;
import com.telmezo.lib.util.StringUtil;
import com.telmezo.lib.util.ViewUtil;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;

public class ShowInfoFragment extends BaseFragment {

	/**
	 * Request codes come from ViewUtil.nextRequestCode so the two login purposes can be told apart
	 * in onEnsureLoginResult.
	 */
	private static final int LOGIN_FOR_FOLLOW_REQUEST_ID = ViewUtil.nextRequestCode();
	private static final int LOGIN_FOR_UNFOLLOW_REQUEST_ID = ViewUtil.nextRequestCode();

	private DataManager _dataManager;
	private UserManager _userManager;
	private UserActionsManager _actionsManager;
	
	private TextView _descriptionText;
	
	private TextView _emailLabel;
	private TextView _emailValue;
	private TextView _facebookLabel;
	private TextView _facebookValue;
	private TextView _phoneLabel;
	private TextView _phoneValue;
	private TextView _skypeLabel;
	private TextView _skypeValue;
	private TextView _smsLabel;
	private TextView _smsValue;
	private TextView _twitterLabel;
	private TextView _twitterValue;
	private TextView _webLabel;
	private TextView _webValue;
	
	private View _authorView;
	private ImageView _authorImage;
	private TextView _authorName;
	private TextView _authorInfo;
	private ToggleButton _authorFollow;

	private ImageView _promoLogo;
	private Button _promoButton;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        _dataManager = Managers.getManager(DataManager.class);
        _userManager = Managers.getManager(UserManager.class);
        _actionsManager = Managers.getManager(UserActionsManager.class);

        // Registered here and unregistered in onDetach, so events can arrive while no view exists;
        // each handler checks getView() first.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.show_info, container, false);
        final CustomAppConfig appConfig = CustomAppConfig.getCurrent();

        // Lookup views
        _authorView = view.findViewById(R.id.show_info_author);
        _authorImage = (ImageView) view.findViewById(R.id.show_info_author_image);
        _authorName = (TextView) view.findViewById(R.id.show_info_author_name);
        _authorInfo = (TextView) view.findViewById(R.id.show_info_author_info);
        _authorFollow = (ToggleButton) view.findViewById(R.id.show_info_author_follow);
        
        _emailLabel = (TextView) view.findViewById(R.id.show_info_email_label);
        _emailValue = (TextView) view.findViewById(R.id.show_info_email_value);
        _facebookLabel = (TextView) view.findViewById(R.id.show_info_facebook_label);
        _facebookValue = (TextView) view.findViewById(R.id.show_info_facebook_value);
        _skypeLabel = (TextView) view.findViewById(R.id.show_info_skype_label);
        _skypeValue = (TextView) view.findViewById(R.id.show_info_skype_value);
        _smsLabel = (TextView) view.findViewById(R.id.show_info_sms_label);
        _smsValue = (TextView) view.findViewById(R.id.show_info_sms_value);
        _phoneLabel = (TextView) view.findViewById(R.id.show_info_phone_label);
        _phoneValue = (TextView) view.findViewById(R.id.show_info_phone_value);
        _twitterLabel = (TextView) view.findViewById(R.id.show_info_twitter_label);
        _twitterValue = (TextView) view.findViewById(R.id.show_info_twitter_value);
        _webLabel = (TextView) view.findViewById(R.id.show_info_web_label);
        _webValue = (TextView) view.findViewById(R.id.show_info_web_value);
        
        _descriptionText = (TextView) view.findViewById(R.id.show_info_description);
        _promoLogo = (ImageView) view.findViewById(R.id.show_info_promo_logo);
        _promoButton = (Button) view.findViewById(R.id.show_info_promo_button);
        
        // Promo
        _promoLogo.setOnClickListener(OpenExternalLinksOnClick.openUrl(appConfig.getTelmezoSiteUrl(), getActivity()));
        _promoButton.setOnClickListener(OpenExternalLinksOnClick.openUrl(appConfig.getTelmezoAppUrl(), getActivity()));
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The show is applied before the app so _authorFollow's checked state is set before
        // _updateApp decides whether to tint it.
        _updateShow(_dataManager.getShow(), _userManager.getUser());
        _updateApp(_dataManager.getApp());        
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    public void onEventMainThread(UserFollowChangeEvent event) {
        if(getView() != null) {
            // Only the checked state changes here; the FollowListener attached in _updateAuthor
            // reacts to it by setting or clearing the tint.
            _authorFollow.setChecked(event.isFollowing());
        }
    }
    
    public void onEventMainThread(ShowUpdateSuccessEvent event) {
        if(getView() != null) {
            _updateShow(event.getShow(), _userManager.getUser());
        }
    }

    public void onEventMainThread(UserApplicationUpdateSuccessEvent event) {
        if(getView() != null) {
            _updateApp(event.getApp());
        }
    }

    public void onEventMainThread(UserSignOutEvent event) {
		if(getView() != null) {
			// Re-renders the show with the current user from UserManager, which decides again
			// whether the follow toggle is hidden for the author.
			_updateShow(_dataManager.getShow(), _userManager.getUser());
		}
	}

	
    @Override
	protected void onEnsureLoginResult(int requestId, Bundle loginRequestPayload, boolean loginSucceded, User user) {
		if(!loginSucceded) {
			// Rollback UI if user has not completed the login process
			_authorFollow.setChecked(requestId != LOGIN_FOR_FOLLOW_REQUEST_ID);
		} else {
			// Follow or unfollow the user
			int userId = loginRequestPayload.getInt("user_id");
			
			if(LOGIN_FOR_FOLLOW_REQUEST_ID == requestId) {
				_actionsManager.followUser(userId);
			} else {
				_actionsManager.unfollowUser(userId);
			}
		}
	}
	
    private void _updateApp(UserApplication app) {
    	// Only a checked toggle is tinted; an unchecked one keeps its plain background, matching
    	// FollowListener.onCheckedChanged.
    	if(_authorFollow.isChecked()) {
    		_authorFollow.getBackground().setColorFilter(app.getSkinSelectionColor(), PorterDuff.Mode.MULTIPLY);
    	}
    }

    private void _updateShow(Show show, User logged) {
        _updateContacts(show);
        _updateDescription(show.getDescription());
        _updateAuthor(show.getAuthor(), logged);
    }
    
    private void _updateContacts(Show show) {
		// Each contact is read only when show is non-null; a null value hides the matching label
		// and value through _updateContact.
		_updateContact(show != null ? show.getEmail() : null, _emailLabel, _emailValue);
		_updateContact(show != null ? show.getFacebookUrl() : null, _facebookLabel, _facebookValue);
		_updateContact(show != null ? show.getSkypeName() : null, _skypeLabel, _skypeValue);
		_updateContact(show != null ? show.getSmsNumber() : null, _smsLabel, _smsValue);
		_updateContact(show != null ? show.getTelephoneNumber() : null, _phoneLabel, _phoneValue);
		// Twitter names are displayed with an added @ prefix, while the click handler below
		// receives the bare name.
		_updateContact(show != null && !StringUtil.isEmpty(show.getTwitterName()) ? "@" + show.getTwitterName() : null, _twitterLabel, _twitterValue);
		_updateContact(show != null ? show.getWebsiteUrl() : null, _webLabel, _webValue);
		
		// Click handlers are rebound on every update so they use the current show's values,
		// including null when there is no show.
		_emailValue.setOnClickListener(OpenExternalLinksOnClick.openMail(
				show != null ? show.getEmail() : null,
				getActivity()));

		_facebookValue.setOnClickListener(OpenExternalLinksOnClick.openUrl(
				show != null ? show.getFacebookUrl() : null, 
				getActivity()));

		_skypeValue.setOnClickListener(OpenExternalLinksOnClick.openSkypeCall(
				show != null ? show.getSkypeName() : null, 
				getActivity()));

		_smsValue.setOnClickListener(OpenExternalLinksOnClick.openTelephoneSms(
				show != null ? show.getSmsNumber() : null, 
				getActivity()));

		_phoneValue.setOnClickListener(OpenExternalLinksOnClick.openTelephoneCall(
				show != null ? show.getTelephoneNumber() : null, 
				getActivity()));

		_twitterValue.setOnClickListener(OpenExternalLinksOnClick.openTwitterUserPage(
				show != null ? show.getTwitterName() : null, 
				getActivity()));
		
		_webValue.setOnClickListener(OpenExternalLinksOnClick.openUrl(
				show != null ? show.getWebsiteUrl() : null, 
				getActivity()));
	}
    
    private void _updateContact(String contact, TextView label, TextView value) {
		boolean isEmptyContact = StringUtil.isEmpty(contact);
		String displayedValue = isEmptyContact ? contact : contact.replaceAll("^http(s)?:\\/\\/", "");
		
		// Empty or null contacts get an empty text, and both label and value collapse with GONE.
		value.setText(isEmptyContact ? "" : displayedValue);
		label.setVisibility(!isEmptyContact ? View.VISIBLE : View.GONE);
		value.setVisibility(!isEmptyContact ? View.VISIBLE : View.GONE);
	}
    
    private void _updateDescription(String description) {
		boolean hasDescription = !StringUtil.isEmpty(description);

		// An empty description is cleared to null and its view hidden, so no blank gap remains.
		_descriptionText.setText(!hasDescription ? null : description);
		_descriptionText.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
    }
    
    private void _updateAuthor(User author, User logged) {
		// With no author the whole card is hidden; its inner fields keep whatever an earlier call
		// set.
		if(author == null) {
			_authorView.setVisibility(View.GONE);
		} else {
			Image authorImage = author.getImage();
			UserStatistics authorStats = author.getStatistics();
			
			_authorImage.setVisibility(authorImage != null ? View.VISIBLE : View.GONE);
			_authorName.setText(author.getFullname());
			// The follower count is formatted with the default locale's grouping, so 1234 may read
			// as 1,234 inside the show_author_info string; without statistics the line is empty.
			_authorInfo.setText(authorStats != null ? getResources().getString(
					R.string.show_author_info, 
					NumberFormat.getInstance().format(authorStats.getFollowers()))
					: "");
			
			if(authorImage != null) {
				ImageLoader.getInstance().displayImage(authorImage.getMediumUrl(), _authorImage);
			}
			
			// One listener instance serves as both the click and the checked-change listener,
			// bound to this author's id.
			FollowListener followListener = new FollowListener(author.getUserId());
			
			// The follow toggle is hidden when the author equals the logged-in user, going by
			// User.equals.
			_authorFollow.setVisibility(author.equals(logged) ? View.GONE : View.VISIBLE);
			_authorFollow.setOnClickListener(followListener);
			// A programmatic setChecked does not trigger the click listener, so restoring the
			// author's fan state here never starts a login request.
			_authorFollow.setChecked(author.getFan());
			_authorFollow.setOnCheckedChangeListener(followListener);
			_authorView.setVisibility(View.VISIBLE);
		}
	}
	
	private class FollowListener implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
		private final int _userId;

		public FollowListener(int userId) {
			_userId = userId;
		}

		@Override
		public void onClick(View v) {
			// Ask the user to login if she's not already logged in
			Bundle loginRequestPayload = new Bundle();
			
			loginRequestPayload.putInt("user_id", _userId);
			
			// By the time onClick runs the toggle has already flipped, so checked means the user
			// asked to follow and unchecked means unfollow.
			if(((ToggleButton)v).isChecked()) {
				ensureLogin(LOGIN_FOR_FOLLOW_REQUEST_ID, loginRequestPayload);				
			} else {
				ensureLogin(LOGIN_FOR_UNFOLLOW_REQUEST_ID, loginRequestPayload);
			}
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked) {
				// The colour is read from DataManager when the state changes, so it follows the
				// current app rather than a value captured earlier.
				buttonView.getBackground().setColorFilter(_dataManager.getApp().getSkinSelectionColor(), PorterDuff.Mode.MULTIPLY);
			} else {
				// Clearing the filter restores the plain unchecked background.
				buttonView.getBackground().setColorFilter(null);
			}
		}
	}
}
