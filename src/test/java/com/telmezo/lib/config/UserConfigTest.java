/*
 * Checks that a user saved through one UserConfig on the "telmezo" shared preferences is read back
 * equal by a second UserConfig on the same preferences, that the stored auth key still signs in,
 * and that setting null clears it.
 */
package com.telmezo.lib.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.telmezo.custom.TelmezoTestCase;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.managers.Managers;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UserConfigTest extends TelmezoTestCase {

	@Test
	public void signedInUserRoundTripsWithAWorkingKey() throws Exception {
		ApiManager api = Managers.getManager(ApiManager.class);
		User user = (User) answer(api.loginWithTelmezo("talker@example.com", "talker-pass"));
		UserConfig config = new UserConfig(RuntimeEnvironment.getApplication().getSharedPreferences("telmezo", Context.MODE_PRIVATE));

		config.setLoggedUser(user);
		// A fresh UserConfig is built, so the user has to come back through the preferences and
		// not from the first instance.
		User stored = new UserConfig(RuntimeEnvironment.getApplication().getSharedPreferences("telmezo", Context.MODE_PRIVATE)).getLoggedUser();

		assertEquals(user, stored);
		assertEquals("Marco Talker", stored.getFullname());
		assertEquals(user.getImage().getBestUrl(), stored.getImage().getBestUrl());
		// The key read back must still sign in as the same account, user 12, which shows it came
		// back unchanged.
		assertEquals(12, ((User) answer(api.loginWithTelmezo(stored.getAuthKey()))).getUserId());

		config.setLoggedUser(null);
		assertNull(config.getLoggedUser());
	}

}
