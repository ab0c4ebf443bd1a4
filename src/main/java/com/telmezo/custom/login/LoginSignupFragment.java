/*
 * Collects a full name, an email and two password entries for a new account, validating each field
 * when it loses focus and all of them again when the signup button is tapped. onAttach gets the
 * keyboard service and registers for sign-in events, onCreateView binds the form views, and
 * _hydrateView wires their listeners; onDestroyView and onDetach undo these. When every check
 * passes, the host LoginActivity shows its loading overlay and the name, lowercased email and
 * first password go to UserManager.signupWithTelmezo. The outcome arrives later as a sign-in
 * event, which hides the overlay and, on failure, shows the event's message.
 */
package com.telmezo.custom.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.helpers.NotificationsHelper;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.events.UserSignInFailureEvent;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import de.greenrobot.event.EventBus;

import java.util.Locale;

/**
 * Signup form. Each field is checked when it loses focus, and all fields are checked again when
 * the signup button is pressed. Only Telmezo sign-up results are handled here.
 */
public class LoginSignupFragment extends BaseFragment {

    /**
     * Set in onAttach and cleared in onDetach; _hideKeyboard dereferences it, so it is only usable
     * between those two callbacks.
     */
    private InputMethodManager _keyboardManager;
    private EditText _fullnameField;
    private EditText _emailField;
    private EditText _firstPasswordField;
    private EditText _secondPasswordField;
    private TextView _messageView;
    private Button _signupButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        _keyboardManager = (InputMethodManager)activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);

        // Paired with the unregister in onDetach; EventBus calls the two onEventMainThread methods
        // on the main thread only while this fragment is registered.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_signup, container, false);

        // View references are valid from here until onDestroyView nulls them.
        _fullnameField = (EditText)view.findViewById(R.id.login_telmezo_signup_fullname);
        _emailField = (EditText)view.findViewById(R.id.login_telmezo_signup_email);
        _firstPasswordField = (EditText)view.findViewById(R.id.login_telmezo_signup_password);
        _secondPasswordField = (EditText)view.findViewById(R.id.login_telmezo_signup_password_check);
        _messageView = (TextView)view.findViewById(R.id.login_telmezo_signup_bottom_message);
        _signupButton = (Button)view.findViewById(R.id.login_telmezo_signup_verify_button);

        // Must run after every findViewById above, since it dereferences all the view fields.
        _hydrateView();

        return view;
    }

    @Override
    public void onStop() {
        // Closes the soft keyboard whenever the fragment stops, so it is not left open after the
        // form leaves the screen.
        _hideKeyboard();

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Each listener is removed before its field is nulled, because the listeners call
        // validators that read these fields and would hit null if a focus change fired after this
        // point.
        _fullnameField.setOnFocusChangeListener(null);
        _fullnameField = null;

        _emailField.setOnFocusChangeListener(null);
        _emailField = null;

        _firstPasswordField.setOnFocusChangeListener(null);
        _firstPasswordField = null;

        _secondPasswordField.setOnFocusChangeListener(null);
        _secondPasswordField = null;

        _messageView = null;
        _signupButton = null;

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // After this no sign-in events reach the fragment, matching the register call in onAttach.
        EventBus.getDefault().unregister(this);

        _keyboardManager = null;
        super.onDetach();
    }

    @Override
    public String getAnalyticsViewName() {
        return "/signup";
    }

    /**************************************************************************
     * VIEW MANAGEMENT
     **************************************************************************/

    private void _hydrateView() {
        // Input validation
        _fullnameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validation runs only when focus leaves the field, so errors appear after the
                // user moves on rather than while typing; the boolean result is ignored here and
                // only the field's error state changes.
                if (! hasFocus) {
                    _isFullnameValid();
                }
            }
        });
        _emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (! hasFocus) {
                    _isEmailValid();
                }
            }
        });
        _firstPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (! hasFocus) {
                    _isFirstPasswordValid();
                }
            }
        });
        _secondPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (! hasFocus) {
                    _isSecondPasswordValid();
                }
            }
        });

        // Setup bottom message
        _messageView.setText(Html.fromHtml(getString(R.string.login_signup_bottom_message)));
        // LinkMovementMethod makes links in the HTML message respond to taps; without it they
        // render as styled text only.
        _messageView.setMovementMethod(LinkMovementMethod.getInstance());

        // Setup button
        _signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is closed on every tap, before validation and whether or not it
                // passes.
                _hideKeyboard();
                _validateInformation();
            }
        });
    }

    private void _hideKeyboard() {
        // getCurrentFocus is null when nothing in the window has focus, and then there is no
        // keyboard to close; getActivity must still be non-null here.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            _keyboardManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**************************************************************************
     * INPUT VALIDATION
     **************************************************************************/

    private boolean _isFullnameValid() {
        boolean isValid = true;

        // Trimmed length must be 4 to 30 inclusive: "  Al  " trims to 2 and fails, "Abcd" passes.
        // Only the check trims; the name sent in _validateInformation keeps its surrounding
        // spaces.
        if ((TextUtils.getTrimmedLength(_fullnameField.getText()) < 4) || (TextUtils.getTrimmedLength(_fullnameField.getText()) > 30)) {
            _fullnameField.setError(getResources().getString(R.string.login_signup_form_error_fullname_length));
            isValid = false;
        } else {
            _fullnameField.setError(null);
        }

        return isValid;
    }

    private boolean _isEmailValid() {
        boolean isValid = true;

        // The pattern must match the whole text, not just a part of it.
        if (! Patterns.EMAIL_ADDRESS.matcher(_emailField.getText()).matches()) {
            _emailField.setError(getString(R.string.login_error_invalid_email));
            isValid = false;
        } else {
            _emailField.setError(null);
        }

        return isValid;
    }

    private boolean _isFirstPasswordValid() {
        boolean isValid = true;

        // Raw length with spaces counted, so six spaces pass; no other rule applies to the first
        // password.
        if (_firstPasswordField.getText().length() < 6) {
            _firstPasswordField.setError(getResources().getString(R.string.login_signup_form_error_password_length));
            isValid = false;
        } else {
            _firstPasswordField.setError(null);
        }

        return isValid;
    }

    private boolean _isSecondPasswordValid() {
        boolean isValid = true;

        // Both checks always run; when both fail, the mismatch message is set second and replaces
        // the length message. Example: first "secret1", second "abc" fails on length, then on
        // mismatch, and the mismatch text is what shows.
        if (_secondPasswordField.getText().length() < 6) {
            _secondPasswordField.setError(getResources().getString(R.string.login_signup_form_error_password_length));
            isValid = false;
        }

        if (! TextUtils.equals(_secondPasswordField.getText(), _firstPasswordField.getText())) {
            _secondPasswordField.setError(getResources().getString(R.string.login_signup_form_error_password_unmatch));
            isValid = false;
        }

        // The error is cleared only when both checks pass, so either failure keeps its message.
        if (isValid) {
            _secondPasswordField.setError(null);
        }

        return isValid;
    }

    private void _validateInformation() {
        // The && chain stops at the first failing check, so fields after it are not re-checked or
        // re-marked on this tap; the request is sent only when all four pass.
        if (_isFullnameValid() && _isEmailValid() && _isFirstPasswordValid() && _isSecondPasswordValid()) {
            ((LoginActivity)getActivity()).showLoading();

            String fullname = _fullnameField.getText().toString();
            // Locale.US keeps lowercasing independent of the device locale, whose case rules (for
            // example Turkish dotted and dotless i) could change the letters.
            String email = _emailField.getText().toString().toLowerCase(Locale.US);
            String password = _firstPasswordField.getText().toString();

            UserManager userManager = Managers.getManager(UserManager.class);
            // Returns before the outcome is known; the result comes back as one of the events
            // handled below, which hide the overlay shown above.
            userManager.signupWithTelmezo(fullname, email, password);
        }
    }

    /**************************************************************************
     * USER LOGIN EVENTS
     **************************************************************************/

    public void onEventMainThread(UserSignInSuccessEvent event) {
        // Only Telmezo sign-up results are handled here. Telmezo login results go to
        // LoginTelmezoFragment.
        if (event.getChannel() == UserManager.LoginChannel.TELMEZO && event.isSignUp()) {
            ((LoginActivity)getActivity()).hideLoading();
        }
    }

    public void onEventMainThread(UserSignInFailureEvent event) {
        // Only Telmezo signup failures are shown here, using the event's own message text after
        // hiding the overlay.
        if (event.getChannel() == UserManager.LoginChannel.TELMEZO && event.isSignUp()) {
            ((LoginActivity)getActivity()).hideLoading();

            NotificationsHelper.showNotification(getActivity(), event.getMessage());
        }
    }

}
