package com.telmezo.custom.data;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telmezo.custom.MainActivity;
import com.telmezo.custom.TelmezoTestCase;
import com.telmezo.lib.api.resources.Show;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The show and app data in the background: read again on start at most every 6 hours, and at once
 * after a sign-in. Each read gives a new Show.
 */
public class DataManagerTest extends TelmezoTestCase {

	private static final long HOUR = 3600 * 1000L;

	@Test
	public void dataSyncRunsAfterSignInAndOnStartAfterSixHours() throws Exception {
		startApp();
		final DataManager data = Managers.getManager(DataManager.class);
		final Show loaded = data.getShow();

		final UserManager users = Managers.getManager(UserManager.class);
		users.loginWithTelmezo("listener@example.com", "listener-pass");
		waitFor("the sync after the sign-in", () -> data.getShow() != loaded);

		// The 6 h run on the wall clock: the last sync is moved back instead
		final Show synced = data.getShow();
		ReflectionHelpers.setField(data, "_lastSync", new Date().getTime() - 5 * HOUR);
		Robolectric.buildActivity(MainActivity.class).setup();
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertSame(synced, data.getShow());

		ReflectionHelpers.setField(data, "_lastSync", new Date().getTime() - 7 * HOUR);
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor("the sync after 6 h", () -> data.getShow() != synced);
	}
}
