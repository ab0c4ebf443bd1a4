package com.telmezo.lib.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telmezo.custom.TelmezoTestCase;
import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiCallbackMainThread;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiFuture;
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
		User stored = new UserConfig(RuntimeEnvironment.getApplication().getSharedPreferences("telmezo", Context.MODE_PRIVATE)).getLoggedUser();

		assertEquals(user, stored);
		assertEquals("Marco Talker", stored.getFullname());
		assertEquals(user.getImage().getBestUrl(), stored.getImage().getBestUrl());
		assertEquals(12, ((User) answer(api.loginWithTelmezo(stored.getAuthKey()))).getUserId());

		config.setLoggedUser(null);
		assertNull(config.getLoggedUser());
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
