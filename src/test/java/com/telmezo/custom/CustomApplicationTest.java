package com.telmezo.custom;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.widget.TextView;

import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * What the app keeps across a restart: the signed-in user and the show and app data.
 */
public class CustomApplicationTest extends TelmezoTestCase {

	@Test
	public void signedInUserAndDataSurviveARestart() throws Exception {
		final UserManager users = Managers.getManager(UserManager.class);
		users.loginWithTelmezo("listener@example.com", "listener-pass");
		waitFor("the sign-in", () -> users.isUserLogged());
		startApp();

		// A new process: new statics, a new Application over the same preferences, and a server
		// that can't give the app data any more
		releaseStatics();
		CustomApplication restarted = new CustomApplication();
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, restarted, "attachBaseContext",
			ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		restarted.onCreate();
		standIn("/_standin/fail", "path_prefix=/store/&status=500&count=10");
		MainActivity main = startApp();

		assertEquals("Lena Listener", Managers.getManager(UserManager.class).getUser().getFullname());
		assertEquals("The Telmezo Hour", ((TextView) main.findViewById(R.id.show_cover_title)).getText().toString());
		assertEquals(Arrays.asList("Log out", "Help"), MenuActivityTest.shownItems(main));
	}
}
