/*
 * Stores the user application data fetched for app 30397 in the "telmezo" shared preferences
 * through one CustomUserConfig and reads it back through a second one on the same preferences. It
 * then compares nested show, author and application fields, and finally checks that writing null
 * reads back as null.
 */
package com.telmezo.custom.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmezo.custom.TelmezoTestCase;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.UserApplicationData;
import com.telmezo.lib.managers.Managers;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CustomUserConfigTest extends TelmezoTestCase {

	@Test
	public void applicationDataRoundTripsWhole() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("telmezo", Context.MODE_PRIVATE);
		UserApplicationData data = (UserApplicationData) answer(Managers.getManager(ApiManager.class).getUserApplicationData(30397, true));

		// The writer and the reader are separate instances, so the read depends on what reached
		// the preferences and not on the object that wrote it.
		new CustomUserConfig(prefs).setUserApplicationData(data);
		UserApplicationData stored = new CustomUserConfig(prefs).getUserApplicationData();

		assertEquals("The Telmezo Hour", stored.getShow().getTitle());
		// URLs and the colour are compared with the fetched object rather than with literals, so
		// these lines check only the round trip, not the values.
		assertEquals(data.getShow().getAuthor().getImage().getBestUrl(), stored.getShow().getAuthor().getImage().getBestUrl());
		assertEquals("Olivia Owner", stored.getShow().getAuthor().getFullname());
		assertEquals(2, stored.getShow().getAuthor().getStatistics().getFollowers());
		assertEquals(40, stored.getShow().getStatistics().getListenableEpisodes());
		assertEquals("help@example.com", stored.getApplication().getHelpEmail());
		assertEquals(data.getApplication().getCoverUrl(), stored.getApplication().getCoverUrl());
		assertEquals(data.getApplication().getSkinSelectionColor(), stored.getApplication().getSkinSelectionColor());

		// Writing null checks that the stored data can be cleared, not only replaced.
		new CustomUserConfig(prefs).setUserApplicationData(null);
		assertNull(new CustomUserConfig(prefs).getUserApplicationData());
	}

}
