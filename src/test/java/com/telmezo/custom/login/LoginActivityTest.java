/*
 * Drives LoginActivity under Robolectric. Each test opens the wall with a request id in the
 * intent, clicks a channel, then fills fields or plays the Facebook or Twitter part. A success is
 * read as the activity finishing with result 2 and the same request id, with UserManager holding
 * the user. A refusal is read as a field error or toast, with the loading view gone and nobody
 * logged in. Every opened controller goes into a list that the After method destroys, and the
 * Before method clears the static Facebook session, so one test's Facebook state stays out of the
 * next.
 */
package com.telmezo.custom.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.telmezo.custom.TelmezoTestCase;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The login wall: the four ways to sign in, each ending with the login screens closed with result
 * 2 and the user signed in; the field rules of email login and sign-up; errors; Back cancels with 3.
 */
public class LoginActivityTest extends TelmezoTestCase {

	/** What BaseFragment.ensureLogin puts in the intent and reads back from the result. */
	private static final String EXTRA_REQUEST_ID = "BaseFragment:loginRequestId";
	/**
	 * Any id works; the tests check that the finished activity echoes it back under
	 * EXTRA_REQUEST_ID in its result intent, both after a sign-in and after Back.
	 */
	private static final int REQUEST_ID = 7;

	/**
	 * Holds every controller openWall creates, so closeLoginScreens can take each one through
	 * pause, stop and destroy after the test.
	 */
	private final List<ActivityController<LoginActivity>> _opened = new ArrayList<ActivityController<LoginActivity>>();

	@Before
	public void forgetFacebookSession() {
		// The SDK's active session is a static that outlives the test's application.
		Session.setActiveSession(null);
		// Runs whatever the session change queued on the main thread before the test body starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void signsInWithEmailAndPassword() throws Exception {
		LoginActivity login = openWall();
		// This channel leads from the wall to the email sign-in fields that are filled next.
		login.findViewById(R.id.login_selectchannel_telmezo_login).performClick();

		// The email is typed in mixed case and still resolves to the expected account.
		type(login, R.id.login_telmezo_signin_email, "Talker@Example.com");
		type(login, R.id.login_telmezo_signin_password, "talker-pass");
		login.findViewById(R.id.login_telmezo_signin_verify_button).performClick();

		// 12 is the user id expected for this email and password; the Twitter test with the
		// v-marco_talks verifier expects the same id.
		assertEquals(12, assertSignedIn(login).getUserId());
	}

	@Test
	public void signsUpANewUser() throws Exception {
		LoginActivity login = openWall();
		login.findViewById(R.id.login_selectchannel_telmezo_signup).performClick();

		type(login, R.id.login_telmezo_signup_fullname, "Sam Newcomer");
		type(login, R.id.login_telmezo_signup_email, "sam@example.com");
		type(login, R.id.login_telmezo_signup_password, "sam-pass");
		type(login, R.id.login_telmezo_signup_password_check, "sam-pass");
		login.findViewById(R.id.login_telmezo_signup_verify_button).performClick();

		User user = assertSignedIn(login);
		assertEquals("Sam Newcomer", user.getFullname());
		// A new account's exact id is not fixed, so only a lower bound is asserted.
		assertTrue(user.getUserId() > 14);
	}

	@Test
	public void signsInAnExistingUserWithFacebook() throws Exception {
		// The token fb-token-lena is expected to sign in the existing user with id 11.
		assertEquals(11, assertSignedIn(signInWithFacebook("fb-token-lena")).getUserId());
	}

	@Test
	public void signsUpANewUserWithFacebook() throws Exception {
		// Connect answers 404 for an unknown token; the app then signs the account up.
		User user = assertSignedIn(signInWithFacebook("fb-token-someone-new"));
		// The full name doubles as the failure message, so a mismatch prints the name that was
		// actually given.
		assertTrue(user.getFullname(), user.getFullname().startsWith("Facebook user"));
		assertTrue(user.getUserId() > 14);
	}

	@Test
	public void signsInAnExistingUserWithTwitter() throws Exception {
		assertEquals(12, assertSignedIn(signInWithTwitter("v-marco_talks")).getUserId());
	}

	@Test
	public void signsUpANewUserWithTwitter() throws Exception {
		User user = assertSignedIn(signInWithTwitter("v-new_tweeter"));
		// The new account is expected to take the verifier's text after the v- prefix as its full
		// name.
		assertEquals("new_tweeter", user.getFullname());
		assertTrue(user.getUserId() > 14);
	}

	@Test
	public void emailLoginRefusesMalformedEmailEmptyPasswordAndWrongPassword() throws Exception {
		LoginActivity login = openWall();
		login.findViewById(R.id.login_selectchannel_telmezo_login).performClick();
		EditText email = (EditText) login.findViewById(R.id.login_telmezo_signin_email);
		EditText password = (EditText) login.findViewById(R.id.login_telmezo_signin_password);
		View verify = login.findViewById(R.id.login_telmezo_signin_verify_button);

		// An address without a domain ending is refused before any request is sent, and the error
		// is set on the email field.
		email.setText("talker@example");
		password.setText("talker-pass");
		verify.performClick();
		// String.valueOf turns a missing error into "null", so a missing error fails the equality
		// instead of throwing.
		assertEquals("Enter a valid email address", String.valueOf(email.getError()));
		assertNotSent(login);

		email.setText("talker@example.com");
		// A password of only spaces counts as empty; the email error from the previous click has
		// been cleared by now.
		password.setText("   ");
		verify.performClick();
		assertNull(email.getError());
		assertEquals("Enter your password", String.valueOf(password.getError()));
		assertNotSent(login);

		// Both fields pass the local checks now, so the request goes out and the loading view
		// shows until the server refuses.
		password.setText("wrong-pass");
		verify.performClick();
		assertNull(password.getError());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_loading).getVisibility());
		// The refusal arrives as a toast, and assertNotSent then confirms the loading view is
		// hidden again.
		waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
		assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
		assertNotSent(login);
	}

	@Test
	public void signUpEnforcesItsFieldRulesAndShowsTheServersRefusal() throws Exception {
		LoginActivity login = openWall();
		login.findViewById(R.id.login_selectchannel_telmezo_signup).performClick();
		EditText fullname = (EditText) login.findViewById(R.id.login_telmezo_signup_fullname);
		EditText email = (EditText) login.findViewById(R.id.login_telmezo_signup_email);
		EditText password = (EditText) login.findViewById(R.id.login_telmezo_signup_password);
		EditText check = (EditText) login.findViewById(R.id.login_telmezo_signup_password_check);
		View verify = login.findViewById(R.id.login_telmezo_signup_verify_button);
		email.setText("sam@example.com");
		password.setText("sam-pass");
		check.setText("sam-pass");

		// The name counts 4 to 30 characters once trimmed.
		for (String refused : new String[] {"  Sam  ", "Samuel Alexander Newcomer Smith"}) {
			// "  Sam  " trims to 3 characters, one too few; the other name is 31 characters, one
			// too many.
			fullname.setText(refused);
			verify.performClick();
			assertEquals(refused, "Your name must be 4 to 30 characters long", String.valueOf(fullname.getError()));
			assertNotSent(login);
		}

		// Once trimmed, this name is exactly 30 characters, the upper limit, so the name error
		// clears and the email is checked next.
		fullname.setText("  Samuel Alexander Newcomer Smit  ");
		email.setText("sam@example");
		verify.performClick();
		assertNull(fullname.getError());
		assertEquals("Enter a valid email address", String.valueOf(email.getError()));
		assertNotSent(login);

		email.setText("sam@example.com");
		// Five characters is one below the minimum of 6; the check field matches, so only the
		// length rule fails.
		password.setText("sam-p");
		check.setText("sam-p");
		verify.performClick();
		assertNull(email.getError());
		assertEquals("The password must be at least 6 characters long", String.valueOf(password.getError()));
		assertNotSent(login);

		password.setText("sam-pass");
		// The check differs only in its last letter, so only the match rule fails and its error
		// goes on the check field.
		check.setText("sam-past");
		verify.performClick();
		assertNull(password.getError());
		assertEquals("The passwords do not match", String.valueOf(check.getError()));
		assertNotSent(login);

		// All rules met, but the email is taken: the server's message is shown.
		email.setText("Listener@Example.com");
		// With the check restored, every local rule passes, and the mixed-case email is expected
		// to collide with a registered account.
		check.setText("sam-pass");
		verify.performClick();
		assertNull(check.getError());
		// The loading view shows because the request was sent; the refusal comes back from the
		// server, not from a local rule.
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_loading).getVisibility());
		waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
		assertEquals("This email address is already registered", ShadowToast.getTextOfLatestToast());
		assertNotSent(login);
	}

	@Test
	public void twitterShowsAnErrorWhenTheRequestTokenFails() throws Exception {
		// Makes the server answer status 500 to the next request whose path begins with
		// /oauth/request_token (count=1), so Twitter login fails at its first step.
		standIn("/_standin/fail", "path_prefix=/oauth/request_token&status=500&count=1");
		LoginActivity login = openWall();
		login.findViewById(R.id.login_selectchannel_twitter).performClick();

		waitFor("the error", () -> ShadowToast.getLatestToast() != null);
		assertEquals("Unable to reach Twitter. Please try again.", ShadowToast.getTextOfLatestToast());
		// Nothing was ever loaded into the WebView, so the authentication page never opened.
		assertNull(shadowOf((WebView) login.findViewById(R.id.login_twitter_web_view)).getLastLoadedUrl());
		assertNotSent(login);
	}

	@Test
	public void backCancelsWithResult3FromTheWall() throws Exception {
		LoginActivity login = openWall();
		login.findViewById(R.id.login_selectchannel_telmezo_login).performClick();

		// Back from a sign-in screen returns to the wall, Back from the wall cancels.
		login.onBackPressed();
		// The first Back only leaves the email sign-in fields; the activity stays and the channel
		// buttons show again.
		assertFalse(login.isFinishing());
		assertTrue(login.findViewById(R.id.login_selectchannel_telmezo_login).isShown());

		login.onBackPressed();
		assertTrue(login.isFinishing());
		// Result 3 is the cancel code, still paired with the request id so the caller can match
		// it.
		assertEquals(3, shadowOf(login).getResultCode());
		assertEquals(REQUEST_ID, shadowOf(login).getResultIntent().getIntExtra(EXTRA_REQUEST_ID, 0));
		assertFalse(Managers.getManager(UserManager.class).isUserLogged());
	}

	/*
	 * Utils
	 */

	/**
	 * Checks the login screens stay open with no sign in running or done.
	 */
	private static void assertNotSent(LoginActivity login) {
		// Idling first runs any work the click queued, so a sign-in that had started would show
		// before the checks run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, login.findViewById(R.id.login_loading).getVisibility());
		assertFalse(login.isFinishing());
		assertFalse(Managers.getManager(UserManager.class).isUserLogged());
	}

	/**
	 * Closes the login screens the test opened, so no fragment of theirs hears the next test's
	 * Facebook session.
	 */
	@After
	public void closeLoginScreens() {
		for (ActivityController<LoginActivity> controller : _opened) {
			// Controllers are left resumed by setup(), so pause, stop and destroy follow the
			// lifecycle order from there.
			controller.pause().stop().destroy();
		}
	}

	private LoginActivity openWall() {
		// setup() takes the activity through create, start and resume; the intent carries
		// REQUEST_ID as the login caller would.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra(EXTRA_REQUEST_ID, REQUEST_ID)).setup();
		_opened.add(controller);
		return controller.get();
	}

	private static void type(LoginActivity login, int fieldId, String text) {
		((EditText) login.findViewById(fieldId)).setText(text);
	}

	/**
	 * Plays Facebook's login: opens the active session with the token and the permissions the app
	 * asks for, then confirms the shown profile.
	 */
	private LoginActivity signInWithFacebook(String token) throws Exception {
		// The session is opened before the wall exists, so the Facebook channel finds it already
		// active and shows a confirm step rather than a login form.
		Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(),
				AccessToken.createFromExistingAccessToken(token, null, null, AccessTokenSource.TEST_USER,
						Arrays.asList("public_profile", "email", "publish_actions")), null);
		shadowOf(Looper.getMainLooper()).idle();

		LoginActivity login = openWall();
		login.findViewById(R.id.login_selectchannel_facebook).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		TextView button = (TextView) login.findViewById(R.id.login_step_facebook_login_button);
		// This label shows that the profile step is waiting for confirmation; clicking it starts
		// the sign-in with the token.
		assertEquals("Continue as this user", button.getText().toString());
		button.performClick();
		return login;
	}

	/**
	 * Plays the browser's part: waits for the authentication page of the request token, then hands
	 * the WebView client the callback redirect with the verifier.
	 */
	private LoginActivity signInWithTwitter(String verifier) throws Exception {
		LoginActivity login = openWall();
		login.findViewById(R.id.login_selectchannel_twitter).performClick();

		final WebView webView = (WebView) login.findViewById(R.id.login_twitter_web_view);
		waitFor("the Twitter authentication page", () -> shadowOf(webView).getLastLoadedUrl() != null);
		Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
		// The loaded page, with its query stripped, must equal the authentication URL from the
		// twitter4j.oauth.authenticationURL property.
		assertEquals(System.getProperty("twitter4j.oauth.authenticationURL"), page.buildUpon().clearQuery().build().toString());

		// The redirect reuses the request token from the page's query and adds the verifier, which
		// decides the account the server signs in or signs up.
		String redirect = "x-oauthflow-twitter://twitterlogin?oauth_token=" + page.getQueryParameter("oauth_token") + "&oauth_verifier=" + verifier;
		// true means the client consumed the redirect itself instead of letting the WebView load
		// it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
		return login;
	}

	/**
	 * Waits for the login screens to close, checks result 2 and returns the signed-in user.
	 */
	private static User assertSignedIn(final LoginActivity login) throws Exception {
		// The sign-in completes asynchronously, so this waits for the activity to close rather
		// than checking once.
		waitFor("the login screens to close", () -> login.isFinishing());
		assertEquals(2, shadowOf(login).getResultCode());
		assertEquals(REQUEST_ID, shadowOf(login).getResultIntent().getIntExtra(EXTRA_REQUEST_ID, 0));
		// The user is taken from UserManager, not from the result intent, so it reflects the
		// session the sign-in left behind.
		return Managers.getManager(UserManager.class).getUser();
	}
}
