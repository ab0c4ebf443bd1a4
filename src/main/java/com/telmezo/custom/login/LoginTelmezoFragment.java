/*
 * Signs in with email and password and offers a way into the signup form. Both fields are checked
 * when they lose focus and again when the sign-in button is tapped; when both pass, the host
 * LoginActivity shows its loading overlay and the lowercased email and raw password go to
 * UserManager.loginWithTelmezo. EventBus registration lasts from onAttach to onDetach, and the
 * handlers act only on Telmezo results that are not signups, hiding the overlay and, on failure,
 * showing a fixed error string instead of the event's message. The signup button swaps in a new
 * LoginSignupFragment through LoginActivity.switchContent.
 */
package com.telmezo.custom.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.helpers.NotificationsHelper;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.events.UserSignInFailureEvent;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import de.greenrobot.event.EventBus;

import java.util.Locale;

public class LoginTelmezoFragment extends BaseFragment {

    /**
     * Set in onAttach and cleared in onDetach; _hideKeyboard needs it non-null in between.
     */
    private InputMethodManager _keyboardManager;
    private EditText _emailField;
    private EditText _passwordField;
    private Button _verifyButton;
    private Button _signupButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        _keyboardManager = (InputMethodManager)activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);

        // Paired with the unregister in onDetach, which stops event delivery to the handlers
        // below.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_telmezo, container, false);

        // Looks up every view and attaches all listeners in one pass, so the fields are set before
        // any listener can fire.
        _hydrateView(view);

        return view;
    }

    @Override
    public void onStop() {
        // Closes the soft keyboard when the fragment stops, so it is not left open off-screen.
        _hideKeyboard();

        super.onStop();
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);

        _keyboardManager = null;
        super.onDetach();
    }

    @Override
    public String getAnalyticsViewName() {
        return "/login/telmezo";
    }

    /**************************************************************************
     * VIEW MANAGEMENT
     **************************************************************************/

    private void _hydrateView(View view) {
        _emailField = (EditText)view.findViewById(R.id.login_telmezo_signin_email);
        _emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs only on focus loss; the result is ignored and just the field's error state
                // changes.
                if (! hasFocus) {
                    _isEmailValid();
                }
            }
        });

        _passwordField = (EditText)view.findViewById(R.id.login_telmezo_signin_password);
        _passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (! hasFocus) {
                    _isPasswordValid();
                }
            }
        });

        _verifyButton = (Button)view.findViewById(R.id.login_telmezo_signin_verify_button);
        _verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _hideKeyboard();
                _validateAndLogin();
            }
        });

        _signupButton = (Button)view.findViewById(R.id.login_telmezo_signin_signup_button);
        // The label is HTML markup turned into styled text by Html.fromHtml.
        _signupButton.setText(Html.fromHtml(getString(R.string.login_signin_bottom_message)));
        // Each tap builds a fresh LoginSignupFragment for the activity to display.
        _signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity)getActivity()).switchContent(new LoginSignupFragment());
            }
        });
    }

    private void _hideKeyboard() {
        // getCurrentFocus is null when nothing has focus, and then there is no keyboard to close.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            _keyboardManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private boolean _isEmailValid() {
        boolean isValid = true;

        // The same whole-text email pattern as the signup form, with the same error string.
        if (! Patterns.EMAIL_ADDRESS.matcher(_emailField.getText()).matches()) {
            _emailField.setError(getString(R.string.login_error_invalid_email));
            isValid = false;
        } else {
            _emailField.setError(null);
        }

        return isValid;
    }

    private boolean _isPasswordValid() {
        boolean isValid = true;

        // Only empty or whitespace-only input fails: "   " trims to 0 and is rejected, while " x "
        // passes and is sent with its spaces. There is no minimum length, unlike the six
        // characters required at signup.
        if (TextUtils.getTrimmedLength(_passwordField.getText()) == 0) {
            _passwordField.setError(getString(R.string.login_error_invalid_password));
            isValid = false;
        } else {
            _passwordField.setError(null);
        }

        return isValid;
    }


    private void _validateAndLogin() {
        // Short-circuits: when the email fails, the password is not re-checked on this tap.
        if (_isEmailValid() && _isPasswordValid()) {
            ((LoginActivity)getActivity()).showLoading();

            // Lowercased with Locale.US so the result does not depend on the device locale's case
            // rules.
            String email = _emailField.getText().toString().toLowerCase(Locale.US);
            String password = _passwordField.getText().toString();

            UserManager userManager = Managers.getManager(UserManager.class);
            // Returns at once; success or failure arrives later through the event handlers below.
            userManager.loginWithTelmezo(email, password);
        }
    }

    /**************************************************************************
     * USER LOGIN EVENTS
     **************************************************************************/

    public void onEventMainThread(UserSignInSuccessEvent event) {
        // Signup results on the same channel are skipped here, since isSignUp must be false.
        if (event.getChannel() == UserManager.LoginChannel.TELMEZO && ! event.isSignUp()) {
            ((LoginActivity)getActivity()).hideLoading();
        }
    }

    public void onEventMainThread(UserSignInFailureEvent event) {
        if (event.getChannel() == UserManager.LoginChannel.TELMEZO && ! event.isSignUp()) {
            ((LoginActivity)getActivity()).hideLoading();

            // A fixed error string is shown instead of event.getMessage(), so the failure text
            // does not come from the event.
            NotificationsHelper.showNotification(getActivity(), getString(R.string.login_signin_error));
        }
    }

}
