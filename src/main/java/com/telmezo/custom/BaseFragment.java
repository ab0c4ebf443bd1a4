package com.telmezo.custom;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telmezo.custom.login.LoginActivity;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

/**
 * Base of the app's fragments: analytics name, back handling, login before an action and an error
 * view with tap to retry.
 */
public abstract class BaseFragment extends Fragment {

	private static final int ENSURE_LOGIN_REQUEST_CODE = 0x4c47;
	private static final String EXTRA_LOGIN_REQUEST_ID = "BaseFragment:loginRequestId";
	private static final String EXTRA_LOGIN_REQUEST_PAYLOAD = "BaseFragment:loginRequestPayload";

	private View _contentView;
	private View _errorView;
	private TextView _errorMessage;
	private View _errorRetry;

	/**
	 * The name of the page view sent while this fragment is visible; null sends none.
	 */
	public String getAnalyticsViewName() {
		return null;
	}

	/**
	 * Returns true when the fragment has handled the Back press.
	 */
	public boolean onBackPressed() {
		return false;
	}

	public void updateAnalyticsTracking() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).updateAnalyticsTracking();
		}
	}

	/**
	 * Calls onEnsureLoginResult at once when a user is signed in. Otherwise opens LoginActivity and
	 * calls it when the login screens close: result 2 is a success, anything else a cancel. The
	 * request id and payload travel in the intent, which LoginActivity hands back as its result.
	 */
	protected void ensureLogin(int requestId, Bundle payload) {
		UserManager userManager = Managers.getManager(UserManager.class);

		if (userManager.isUserLogged()) {
			onEnsureLoginResult(requestId, payload, true, userManager.getUser());
		} else {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			intent.putExtra(EXTRA_LOGIN_REQUEST_ID, requestId);
			intent.putExtra(EXTRA_LOGIN_REQUEST_PAYLOAD, payload);
			startActivityForResult(intent, ENSURE_LOGIN_REQUEST_CODE);
		}
	}

	protected void onEnsureLoginResult(int requestId, Bundle payload, boolean success, User user) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ENSURE_LOGIN_REQUEST_CODE && data != null) {
			User user = Managers.getManager(UserManager.class).getUser();
			boolean success = resultCode == 2 && user != null;

			onEnsureLoginResult(data.getIntExtra(EXTRA_LOGIN_REQUEST_ID, 0), data.getBundleExtra(EXTRA_LOGIN_REQUEST_PAYLOAD), success, success ? user : null);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Puts the content and a hidden error view in one frame; _showError and _hideError switch
	 * between them.
	 */
	protected View _wrapWithErrorView(View content, LayoutInflater inflater, ViewGroup container) {
		FrameLayout wrapper = new FrameLayout(inflater.getContext());
		wrapper.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		_contentView = content;
		_errorView = inflater.inflate(R.layout.common_error_view, wrapper, false);
		_errorMessage = (TextView) _errorView.findViewById(R.id.error_message);
		_errorRetry = _errorView.findViewById(R.id.error_retry);
		_errorView.setVisibility(View.GONE);
		wrapper.addView(_errorView);

		return wrapper;
	}

	/**
	 * A null message shows the generic one. With tapToRetry, a tap on the error view calls
	 * _onErrorTapToRetry.
	 */
	protected void _showError(String message, boolean tapToRetry) {
		if (_errorView == null) {
			return;
		}

		_errorMessage.setText(message != null ? message : getString(R.string.common_error_generic));
		_errorRetry.setVisibility(tapToRetry ? View.VISIBLE : View.GONE);
		_errorView.setOnClickListener(tapToRetry ? new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_onErrorTapToRetry();
			}
		} : null);
		_errorView.setClickable(tapToRetry);

		_contentView.setVisibility(View.GONE);
		_errorView.setVisibility(View.VISIBLE);
	}

	protected void _hideError() {
		if (_errorView == null) {
			return;
		}

		_errorView.setVisibility(View.GONE);
		_contentView.setVisibility(View.VISIBLE);
	}

	protected void _onErrorTapToRetry() {
	}
}
