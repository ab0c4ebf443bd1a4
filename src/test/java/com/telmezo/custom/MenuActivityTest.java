/*
 * Drives the action bar's options menu on the main screen as a user does. Each test starts the app
 * through the base class, and some sign in first. shownItems reads the titles of the visible items
 * and click triggers one. Both helpers run the main looper, so menu rebuilds and the work the
 * handlers post are done before the assertions. CustomApplicationTest also uses shownItems.
 */
package com.telmezo.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.telmezo.custom.config.CustomUserConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.login.LoginActivity;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.api.resources.Show;
import com.telmezo.lib.api.resources.UserApplicationData;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The options menu: which items show, and what each does.
 */
public class MenuActivityTest extends TelmezoTestCase {

	@Test
	public void loginShowsWhileSignedOutAndOpensTheLoginScreens() throws Exception {
		MainActivity main = startApp();
		assertEquals(Arrays.asList("Log in", "Help"), shownItems(main));

		click(main, R.id.menu_login);

		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logoutReplacesLoginOnceSignedInAndSignsOut() throws Exception {
		MainActivity main = startApp();
		// The main screen is already open here, so the Log out item can only come from the menu
		// being updated after the sign-in.
		signIn("listener@example.com", "listener-pass");
		assertEquals(Arrays.asList("Log out", "Help"), shownItems(main));

		click(main, R.id.menu_logout);

		assertFalse(Managers.getManager(UserManager.class).isUserLogged());
		assertEquals(Arrays.asList("Log in", "Help"), shownItems(main));
	}

	@Test
	public void refreshShowsOnlyToTheShowsOwnerAndForcesADataSync() throws Exception {
		// Here sign-in comes before startApp, so the menu is built for the owner account from the
		// start.
		signIn("owner@example.com", "owner-pass");
		MainActivity main = startApp();
		assertEquals(Arrays.asList("Refresh", "Log out", "Help"), shownItems(main));

		// Within 6 h of the launcher's load: only a forced sync asks the server again
		final DataManager data = Managers.getManager(DataManager.class);
		// The Show is kept to be compared by reference: the forced sync has to put a new Show
		// object in the DataManager, even if its content is the same.
		final Show before = data.getShow();
		click(main, R.id.menu_refresh);
		waitFor("the show read again", () -> data.getShow() != before);
	}

	@Test
	public void helpStartsTheSupportEmailWithTheLogsAttached() throws Exception {
		signIn("listener@example.com", "listener-pass");
		MainActivity main = startApp();

		// As a device does for an app that targets 24 or more: a file:// link leaving the app is refused
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeath().build());
		click(main, R.id.menu_help);
		// The chooser may be started after background work, so the test waits for it.
		waitFor("the chooser", () -> shadowOf(main).peekNextStartedActivity() != null);

		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send a support email", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(Arrays.asList("help@example.com"), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("Android App - " + main.getString(R.string.config_store_app_name), email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT), email.getStringExtra(Intent.EXTRA_TEXT).contains("User: Lena Listener (ID 11)"));
		Uri logs = email.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", logs.getScheme());
		// Opening the Uri through the content resolver shows that it resolves inside the app, and
		// the first zip entry is read as the log text.
		ZipInputStream zip = new ZipInputStream(main.getContentResolver().openInputStream(logs));
		zip.getNextEntry();
		// With the \A delimiter, Scanner returns everything up to the end of the current zip entry
		// as one token.
		String text = new Scanner(zip, "UTF-8").useDelimiter("\\A").next();
		assertTrue(text, text.contains("Data manager - initializing"));
	}

	@Test
	public void helpIsHiddenWhenTheAppHasNoHelpEmail() throws Exception {
		// The launcher loads the cached data first: a copy of the app data without a help email
		JSONObject json = standInGet("/store/application/30397/data").getJSONObject("data");
		json.getJSONObject("application").remove("help_email");
		new CustomUserConfig(RuntimeEnvironment.getApplication().getSharedPreferences("telmezo", Context.MODE_PRIVATE))
			.setUserApplicationData(UserApplicationData.createFromJson(json));

		MainActivity main = startApp();

		// Only Log in is left: Help is hidden without the address, and Refresh doesn't show
		// because no one is signed in.
		assertEquals(Arrays.asList("Log in"), shownItems(main));
	}


	/**
	 * The titles of the visible items of the action bar's options menu.
	 */
	static List<String> shownItems(MenuActivity activity) {
		// Idling first lets queued menu invalidations run, so the titles match the latest sign-in
		// state.
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			// Hidden items stay in the Menu, so each item's visibility is checked rather than
			// counting menu.size().
			if (menu.getItem(i).isVisible()) {
				titles.add(menu.getItem(i).getTitle().toString());
			}
		}
		return titles;
	}

	/**
	 * Picks the item from the action bar's options menu, as the overflow list does.
	 */
	static void click(MenuActivity activity, int itemId) {
		Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
		// Asserting visibility first means a test cannot pick an item that a user could not see.
		assertTrue(menu.findItem(itemId).isVisible());
		// performIdentifierAction returns true only when the item was performed, so this also
		// checks that the selection was handled.
		assertTrue(menu.performIdentifierAction(itemId, 0));
		// Idling afterwards runs what the handler posted to the main looper before the caller
		// checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

}
