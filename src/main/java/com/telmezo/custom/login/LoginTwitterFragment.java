/*
 * Signs a user in through Twitter's OAuth flow inside an embedded WebView, tracking progress in
 * InternalState. When onStart finds the fragment IDLE, it builds a twitter4j client from the app's
 * consumer key and secret, and a background task fetches a request token whose authentication URL
 * the WebView loads. When the page redirects to the custom callback URL, TwitterWebClient
 * intercepts it, and a second task trades the oauth_verifier for an access token whose token and
 * secret go to UserManager.loginWithTwitter. Failures reset the state to IDLE with a notification,
 * and the running task is held in _task so it can be cancelled when the view is destroyed.
 */
package com.telmezo.custom.login;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.helpers.NotificationsHelper;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.events.UserSignInFailureEvent;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class LoginTwitterFragment extends BaseFragment {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoginTwitterFragment.class);
    /**
     * Fetched once in onAttach and used for the final Twitter sign-in call.
     */
    private UserManager _userManager;
    /**
     * Built on the first _prepareOAuthLogin and reused afterwards, so later restarts of the flow
     * keep the same client and configuration.
     */
    private Twitter _twitter;
    /**
     * Saved by phase one and handed to phase two: the access-token exchange needs the same request
     * token that produced the authentication URL.
     */
    private RequestToken _requestToken;
    private WebView _webView;
    /**
     * The task currently running, kept so _cleanupTask can cancel it; null when no task is
     * pending.
     */
    private AsyncTask<?, ?, ?> _task;
    /**
     * Starts IDLE; onStart begins the flow only from IDLE, so a stop and start mid-flow does not
     * fetch a second request token.
     */
    private InternalState _internalState = InternalState.IDLE;

    /**
     * The order is IDLE, then OAUTH_PHASE_ONE while the request token is fetched,
     * AUTHENTICATING_USER while the Twitter page is shown, OAUTH_PHASE_TWO while the verifier is
     * exchanged, and SIGNING_IN; errors and view destruction go back to IDLE.
     */
    private static enum InternalState {
        IDLE,
        OAUTH_PHASE_ONE,
        AUTHENTICATING_USER,
        OAUTH_PHASE_TWO,
        SIGNING_IN;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Looked up once per attach and cached for _signinUserWithTwitterToken.
        _userManager = Managers.getManager(UserManager.class);

        // Paired with the unregister in onDetach.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_twitter, container, false);

        _hydrateView(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (_internalState == InternalState.IDLE) {
            _prepareOAuthLogin();
        }
    }

    @Override
    public void onDestroyView() {
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no late result
        // reaches the destroyed WebView. Back to IDLE, so a new view starts the flow again.
        _cleanupTask();
        _internalState = InternalState.IDLE;

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);

        super.onDetach();
    }

    @Override
    public String getAnalyticsViewName() {
        return "/login/twitter";
    }


    /**************************************************************************
     * VIEW RELATED
     **************************************************************************/

    private void _hydrateView(View view) {
        _webView = (WebView)view.findViewById(R.id.login_twitter_web_view);
        // The client intercepts the callback redirect and shows or hides the loading overlay
        // around each page load.
        _webView.setWebViewClient(new TwitterWebClient());
        _webView.setHorizontalScrollBarEnabled(false);

        // Disable all useless webview features
        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(false);
        webSettings.setSaveFormData(false);

        // Only applied below API 18
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setSavePassword(false);
        }

        // Below Honeycomb, a touch down or up gives the WebView focus if it lacks it; returning
        // false leaves the touch itself to the WebView's normal handling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            LOGGER.info("Applying workaround for API {}", Build.VERSION.SDK_INT);

            _webView.requestFocus(View.FOCUS_DOWN);
            _webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (! v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /**************************************************************************
     * OAUTH HELPERS
     **************************************************************************/

    private static class OAuthPhaseOneTask extends AsyncTask<Void, Void, RequestToken> {
        /**
         * A weak reference lets the fragment be collected while the request runs; onPostExecute
         * then does nothing.
         */
        private final WeakReference<LoginTwitterFragment> _fragment;
        private final Twitter _twitter;

        public OAuthPhaseOneTask(LoginTwitterFragment fragment, Twitter twitter) {
            _fragment = new WeakReference<LoginTwitterFragment>(fragment);
            _twitter = twitter;
        }

        @Override
        protected RequestToken doInBackground(Void... params) {
            // Cancellation is checked before and after the blocking network call; a cancelled task
            // returns null, and AsyncTask then calls onCancelled instead of onPostExecute.
            if (isCancelled()) {
                return null;
            }

            RequestToken requestToken;
            try {
                // Must stay identical to the string matched in
                // TwitterWebClient.shouldOverrideUrlLoading, or the redirect back from Twitter is
                // not intercepted.
                String callbackUrl = "x-oauthflow-twitter://twitterlogin";
                requestToken = _twitter.getOAuthRequestToken(callbackUrl);
            } catch (Exception e) {
                LOGGER.warn("Unable to get twitter oauth token: {}", e.getMessage(), e);
                return null;
            }

            if (isCancelled()) {
                return null;
            }

            return requestToken;
        }

        @Override
        protected void onPostExecute(RequestToken requestToken) {
            LoginTwitterFragment fragment = _fragment.get();
            if (fragment != null) {
                // A null token is passed on as well; the fragment method turns it into the error
                // path.
                fragment._loadTwitterUrlFromRequestToken(requestToken);
            }
        }
    }

    private void _prepareOAuthLogin() {
        // The state changes before the task starts, so a later onStart does not launch a second
        // one.
        _internalState = InternalState.OAUTH_PHASE_ONE;

        if (_twitter == null) {
            String consumerKey = CustomAppConfig.getCurrent().getTwitterConsumerKey();
            String consumerSecret = CustomAppConfig.getCurrent().getTwitterConsumerSecret();

            ConfigurationBuilder conf = new ConfigurationBuilder();
            conf.setOAuthConsumerKey(consumerKey);
            conf.setOAuthConsumerSecret(consumerSecret);

            Configuration configuration = conf.build();
            _twitter = new TwitterFactory(configuration).getInstance();
        }

        // execute returns the task itself, which is stored for cancellation; the overlay shown
        // next is hidden by onPageFinished once the authentication page loads, or by the error
        // path.
        _task = new OAuthPhaseOneTask(this, _twitter).execute();

        ((LoginActivity)getActivity()).showLoading();
    }

    private static class OAuthPhaseTwoTask extends AsyncTask<Uri, Void, AccessToken> {
        private final WeakReference<LoginTwitterFragment> _fragment;
        private final Twitter _twitter;
        private final RequestToken _request;

        public OAuthPhaseTwoTask(LoginTwitterFragment fragment, Twitter twitter, RequestToken request) {
            _fragment = new WeakReference<LoginTwitterFragment>(fragment);
            _twitter = twitter;
            _request = request;
        }

        @Override
        protected AccessToken doInBackground(Uri... params) {
            if (isCancelled()) {
                return null;
            }

            AccessToken accessToken;
            try {
                Uri uriData = params[0];
                // Reads the verifier from the callback's query string; if the parameter is absent,
                // getQueryParameter returns null and that null is passed to the exchange.
                String verifier = uriData.getQueryParameter("oauth_verifier");

                if (isCancelled()) {
                    return null;
                }

                // Blocking network call, hence the cancellation checks on both sides of it.
                accessToken = _twitter.getOAuthAccessToken(_request, verifier);
            } catch (Exception e) {
                LOGGER.warn("Unable to get Twitter oauth access token: {}", e.getMessage(), e);
                return null;
            }

            if (isCancelled()) {
                return null;
            }

            return accessToken;
        }

        @Override
        protected void onPostExecute(AccessToken accessToken) {
            LoginTwitterFragment fragment = _fragment.get();

            if (fragment != null) {
                // Only the exception path yields null here, because a cancelled task never reaches
                // onPostExecute.
                if (accessToken == null) {
                    fragment._handleErrorDuringOAuthProcess();
                } else {
                    fragment._signinUserWithTwitterToken(accessToken);
                }
            }
        }
    }

    private void _loadTwitterUrlFromRequestToken(RequestToken requestToken) {
        if (requestToken == null) {
            _handleErrorDuringOAuthProcess();
        } else {
            _internalState = InternalState.AUTHENTICATING_USER;
            _requestToken = requestToken;
            // Loads Twitter's authentication page; the user signs in there and Twitter redirects
            // to the callback URL.
            _webView.loadUrl(requestToken.getAuthenticationURL());
        }
    }

    private void _doReverseOAuth(Uri uriData) {
        // Called from the intercepted redirect with the stored request token; overwriting _task is
        // fine because phase one has already finished.
        _internalState = InternalState.OAUTH_PHASE_TWO;
        _task = new OAuthPhaseTwoTask(this, _twitter, _requestToken).execute(uriData);
    }

    private void _signinUserWithTwitterToken(AccessToken accessToken) {
        // A second null guard; onPostExecute already sends null tokens to the error path.
        if (accessToken == null) {
            _handleErrorDuringOAuthProcess();
        } else {
            _internalState = InternalState.SIGNING_IN;

            // Before showLoading, since _cleanupTask hides the loading overlay
            _cleanupTask();

            ((LoginActivity)getActivity()).showLoading();

            // Only the token and secret are passed on; the outcome comes back as a TWITTER-channel
            // event handled below.
            _userManager.loginWithTwitter(accessToken.getToken(), accessToken.getTokenSecret());
        }
    }


    private void _handleErrorDuringOAuthProcess() {
        // Back to IDLE so the next onStart restarts the whole flow with a new request token.
        _internalState = InternalState.IDLE;

        ((LoginActivity)getActivity()).hideLoading();
        NotificationsHelper.showNotification(getActivity(), getString(R.string.login_step_twitter_error));

        _cleanupTask();
    }

    private void _cleanupTask() {
        ((LoginActivity)getActivity()).hideLoading();

        if (_task != null) {
            // cancel(true) may interrupt the worker thread, and onPostExecute will not run, so the
            // finished task cannot call back into the fragment.
            _task.cancel(true);
            _task = null;
        }
    }


    /**************************************************************************
     * USER LOGIN EVENTS
     **************************************************************************/

    public void onEventMainThread(UserSignInSuccessEvent event) {
        // The getView check ignores events that arrive after onDestroyView while the fragment is
        // still attached and registered.
        if (event.getChannel() == UserManager.LoginChannel.TWITTER && this.getView() != null) {
            ((LoginActivity)getActivity()).hideLoading();
        }
    }

    public void onEventMainThread(UserSignInFailureEvent event) {
        if (event.getChannel() == UserManager.LoginChannel.TWITTER && this.getView() != null) {
            ((LoginActivity)getActivity()).hideLoading();

            NotificationsHelper.showNotification(getActivity(), event.getMessage());
        }
    }

    /**************************************************************************
     * TWITTER WEBVIEW
     **************************************************************************/

    /**
     * After completed login from the webpage, the user datas are redirected via custom url
     * scheme, that we intercept here.
     */
    private class TwitterWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean consumed = false;
            // contains matches the callback anywhere in the URL; returning true stops the WebView
            // from trying to load the custom scheme, while every other URL returns false and loads
            // normally.
            if (url.contains("x-oauthflow-twitter://twitterlogin")) {
                Uri uriData = Uri.parse(url);
                _doReverseOAuth(uriData);
                consumed = true;
            }
            return consumed;
        }

        /**
         * The overlay is shown at each page start and hidden at each finish, which also clears the
         * overlay shown by _prepareOAuthLogin once the Twitter page appears.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            ((LoginActivity)getActivity()).hideLoading();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            ((LoginActivity)getActivity()).showLoading();
        }
    }

}
