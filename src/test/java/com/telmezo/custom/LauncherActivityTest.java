package com.telmezo.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.telmezo.custom.prod.app_30397.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherActivityTest extends TelmezoTestCase {

	@Test
	public void startsToTheMainScreenWithTheShowLoaded() throws Exception {
		MainActivity main = startApp();

		assertEquals("The Telmezo Hour", ((TextView) main.findViewById(R.id.show_cover_title)).getText().toString());
		assertEquals("#40 Live from the studio", ((TextView) main.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void failedFirstLoadOffersRetryThatGetsThere() throws Exception {
		// Only one failure is set up, so the first load fails and the retry after the click is
		// expected to get through.
		standIn("/_standin/fail", "path_prefix=/store/&status=500&count=1");
		final Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		waitFor("the retry", () -> launcher.findViewById(R.id.launcher_retry).getVisibility() == View.VISIBLE);
		// While the retry view shows, no next activity may have been started yet.
		assertNull(shadowOf(launcher).peekNextStartedActivity());

		launcher.findViewById(R.id.launcher_retry_button).performClick();
		// The retry loads again in the background, so the started activity is awaited instead of
		// read at once.
		waitFor("the main screen", () -> shadowOf(launcher).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}
}
