package com.telmezo.custom.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmezo.custom.TelmezoTestCase;
import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiCallbackMainThread;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiFuture;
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

		new CustomUserConfig(prefs).setUserApplicatonData(data);
		UserApplicationData stored = new CustomUserConfig(prefs).getUserApplicationData();

		assertEquals("The Telmezo Hour", stored.getShow().getTitle());
		assertEquals(data.getShow().getAuthor().getImage().getBestUrl(), stored.getShow().getAuthor().getImage().getBestUrl());
		assertEquals("Olivia Owner", stored.getShow().getAuthor().getFullname());
		assertEquals(2, stored.getShow().getAuthor().getStatistics().getFollowers());
		assertEquals(40, stored.getShow().getStatistics().getListenableEpisodes());
		assertEquals("help@example.com", stored.getApplication().getHelpEmail());
		assertEquals(data.getApplication().getCoverUrl(), stored.getApplication().getCoverUrl());
		assertEquals(data.getApplication().getSkinSelectionColor(), stored.getApplication().getSkinSelectionColor());

		new CustomUserConfig(prefs).setUserApplicatonData(null);
		assertNull(new CustomUserConfig(prefs).getUserApplicationData());
	}

	/**
	 * Waits, through ApiCallbackMainThread as the screens do, for the future; returns its result or
	 * its ApiError.
	 */
	private static <T> Object answer(ApiFuture<T> future) throws Exception {
		final Object[] answer = new Object[1];
		final boolean[] done = new boolean[1];
		future.notify(new ApiCallbackMainThread<T>(new ApiCallbackBase<T>() {
			@Override
			public void onSuccess(T result) {
				answer[0] = result;
			}

			@Override
			public void onFailure(ApiError error) {
				answer[0] = error;
			}

			@Override
			public void onDone() {
				done[0] = true;
			}
		}));
		waitFor("the API answer", () -> done[0]);
		assertTrue("No answer", answer[0] != null);
		return answer[0];
	}
}
