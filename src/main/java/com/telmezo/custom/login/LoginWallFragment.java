/*
 * Shows the login entry screen and wires its four buttons so that each one asks the hosting
 * LoginActivity to swap in a different login or sign-up fragment. The buttons are wired once, in
 * onCreateView, and the analytics name is fixed.
 */
package com.telmezo.custom.login;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.prod.app_30397.R;

public class LoginWallFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_wall, container, false);
		
		_prepareButtonsInView(view);
		
		return view;
	}

	
	public String getAnalyticsViewName() {
		return "/login";
	}

	
	/**
	 * Each click casts getActivity() to LoginActivity, so this fragment must be hosted by that
	 * activity or the click throws ClassCastException; a fresh fragment instance is built on every
	 * click.
	 */
	private void _prepareButtonsInView(View view) {
		Button fb = (Button)view.findViewById(R.id.login_selectchannel_facebook);
		fb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((LoginActivity)getActivity()).switchContent(new LoginFacebookFragment());
			}
		});
		
		Button tw = (Button)view.findViewById(R.id.login_selectchannel_twitter);
		tw.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((LoginActivity)getActivity()).switchContent(new LoginTwitterFragment());
			}
		});
		
		Button login = (Button)view.findViewById(R.id.login_selectchannel_telmezo_login);
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((LoginActivity)getActivity()).switchContent(new LoginTelmezoFragment());
			}
		});
		
		Button signup = (Button)view.findViewById(R.id.login_selectchannel_telmezo_signup);
		// The sign-up label is parsed as HTML, so markup in the string resource renders as styled
		// text.
		signup.setText(Html.fromHtml(getString(R.string.login_telmezo_signup_button)));
		signup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((LoginActivity)getActivity()).switchContent(new LoginSignupFragment());
			}
		});
	}
}
