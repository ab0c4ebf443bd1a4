package com.telmezo.custom.show;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telmezo.custom.MainActivity;
import com.telmezo.custom.TelmezoTestCase;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.login.LoginActivity;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.api.resources.Show;
import com.telmezo.lib.managers.Managers;


import org.junit.Test;

/**
 * The Info tab of the show screen: description, contact rows and the author card with follow.
 */
public class ShowInfoFragmentTest extends TelmezoTestCase {

	/**
	 * Label and value view ids of each contact row, in on-screen order. Column 0 is the label and
	 * column 1 is the clickable value. The tests index their uris and shown arrays in this same
	 * order, so a new row must go into all three at the same position.
	 */
	private static final int[][] CONTACTS = {
		{R.id.show_info_email_label, R.id.show_info_email_value},
		{R.id.show_info_facebook_label, R.id.show_info_facebook_value},
		{R.id.show_info_skype_label, R.id.show_info_skype_value},
		{R.id.show_info_sms_label, R.id.show_info_sms_value},
		{R.id.show_info_phone_label, R.id.show_info_phone_value},
		{R.id.show_info_twitter_label, R.id.show_info_twitter_value},
		{R.id.show_info_web_label, R.id.show_info_web_value},
	};

	@Test
	public void showsTheShowAndOpensEachContactInItsApp() throws Exception {
		MainActivity main = openInfo();
		// The description's parent is used as the container of the whole tab, so shownTexts
		// collects every visible text from the description down to the footer.
		View info = (View) main.findViewById(R.id.show_info_description).getParent();
		// The texts are compared as one ordered list, so any row that moves, appears or disappears
		// fails here. The follower count of 2 is the starting point that the follow tests count up
		// from.
		assertEquals(asList("A weekly talk show about small stories, big ideas and the sounds of the city. New episodes every few days, live on Sundays.",
				"Email", "hello@example.com", "Facebook", "www.facebook.com/telmezohour", "Skype", "telmezo.hour", "SMS", "+15550100",
				"Phone", "+15550101", "Twitter", "@telmezohour", "Website", "www.example.com/telmezo-hour",
				"Olivia Owner", "2 followers", "Follow", "Get your own show app"), shownTexts(info));

		String[] uris = {"mailto:hello@example.com", "https://www.facebook.com/telmezohour", "skype:telmezo.hour",
				"sms:+15550100", "tel:+15550101", "http://www.twitter.com/telmezohour", "http://www.example.com/telmezo-hour"};
		for (int i = 0; i < CONTACTS.length; i++) {
			// getNextStartedActivity pops the intent, so each pass sees only the activity started
			// by its own click.
			main.findViewById(CONTACTS[i][1]).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(uris[i], intent.getDataString());
		}
		final ImageView image = (ImageView) main.findViewById(R.id.show_info_author_image);
		// The author image arrives asynchronously, so waitFor polls until a drawable is set
		// instead of asserting at once.
		waitFor("the author's image", () -> image.getDrawable() != null);
		assertTrue(main.findViewById(R.id.show_info_author_follow).isShown());
	}

	@Test
	public void hidesTheDescriptionAndContactsTheShowLacks() throws Exception {
		// Blanks the description, email, SMS number and Twitter name of the show. With an empty
		// value, a row is hidden rather than shown empty.
		standIn("/_standin/show", "description=&email=&sms_number=&twitter_name=");
		MainActivity main = openInfo();

		assertEquals(View.GONE, main.findViewById(R.id.show_info_description).getVisibility());
		// One flag per CONTACTS row. The false entries are email, SMS and Twitter, the three
		// fields blanked above.
		boolean[] shown = {false, true, true, false, true, false, true};
		for (int i = 0; i < CONTACTS.length; i++) {
			assertEquals(shown[i], main.findViewById(CONTACTS[i][0]).isShown());
			assertEquals(shown[i], main.findViewById(CONTACTS[i][1]).isShown());
		}
	}

	@Test
	public void followIsHiddenForTheSignedInAuthor() throws Exception {
		signIn("owner@example.com", "owner-pass");
		MainActivity main = openInfo();

		assertEquals("Olivia Owner", ((TextView) main.findViewById(R.id.show_info_author_name)).getText().toString());
		// The signed-in user is the show's author, so the follow toggle is not shown.
		assertFalse(main.findViewById(R.id.show_info_author_follow).isShown());
	}

	@Test
	public void followAndUnfollowWhenSignedInReachTheServer() throws Exception {
		signIn("listener@example.com", "listener-pass");
		MainActivity main = openInfo();
		final ToggleButton follow = (ToggleButton) main.findViewById(R.id.show_info_author_follow);
		assertFalse(follow.isChecked());

		// The toggle flips at once, before any answer. The waitFor below proves the request
		// reached the server, with the count going from 2 to 3.
		follow.performClick();
		assertTrue(follow.isChecked());
		waitFor("the follow on the server", () -> followers() == 3);
		// Checked again after the server's answer, so a handler that reset the toggle on
		// completion would fail here.
		assertTrue(follow.isChecked());

		follow.performClick();
		assertFalse(follow.isChecked());
		// The unfollow brings the server's count back to its starting value of 2.
		waitFor("the unfollow on the server", () -> followers() == 2);
		assertFalse(follow.isChecked());
	}

	@Test
	public void followWhenSignedOutAsksForLoginFirst() throws Exception {
		MainActivity main = openInfo();
		ToggleButton follow = (ToggleButton) main.findViewById(R.id.show_info_author_follow);

		// Login cancelled: the toggle goes back, nothing reaches the server.
		follow.performClick();
		// While signed out, the click still checks the toggle first, then starts LoginActivity for
		// a result.
		assertTrue(follow.isChecked());
		Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Delivers result code 3 with the login intent as its data. idle() then runs what that
		// result posts to the main looper.
		shadowOf(main).receiveResult(login, 3, login);
		idle();
		assertFalse(follow.isChecked());
		assertEquals(2, followers());

		// Login completed: the follow goes on.
		follow.performClick();
		login = shadowOf(main).getNextStartedActivityForResult().intent;
		// DataManager is read before the sign-in so that the Show object it held can be compared
		// later.
		final DataManager data = Managers.getManager(DataManager.class);
		final Show before = data.getShow();
		signIn("listener@example.com", "listener-pass");
		// Compares references, so the wait ends as soon as DataManager replaces its Show object,
		// even if the contents are equal. The follow below then runs with the signed-in user's
		// data.
		waitFor("the data sync after the sign-in", () -> data.getShow() != before);
		// Result code 2 takes the completed-login path, which sends the pending follow.
		shadowOf(main).receiveResult(login, 2, login);
		waitFor("the follow on the server", () -> followers() == 3);
		assertTrue(follow.isChecked());
	}

	private static MainActivity openInfo() throws Exception {
		MainActivity main = startApp();
		main.findViewById(R.id.show_tab_info).performClick();
		idle();
		return main;
	}


	/**
	 * The show author's followers, as the stand-in counts them now.
	 */
	private static int followers() throws Exception {
		// Walks data.show.author.stats.followers in the app's data document on the server. A
		// missing key throws JSONException and fails the test.
		return standInGet("/store/application/30397/data").getJSONObject("data").getJSONObject("show")
				.getJSONObject("author").getJSONObject("stats").getInt("followers");
	}

	private static void idle() {
		// Runs every task now due on the main looper, so posted UI updates land before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
