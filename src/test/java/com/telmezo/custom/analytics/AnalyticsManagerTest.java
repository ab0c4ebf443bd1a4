package com.telmezo.custom.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.telmezo.custom.MainActivity;
import com.telmezo.custom.TelmezoTestCase;
import com.telmezo.custom.login.LoginActivity;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.managers.Managers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Page views sent as the visible fragment changes: the main tracker under the app's prefix, the
 * app's own tracker (from the app data) with the bare names.
 */
public class AnalyticsManagerTest extends TelmezoTestCase {

	@Test
	public void pageViewsFollowTheVisibleFragment() throws Exception {
		MainActivity main = startApp();

		((ListView) main.findViewById(R.id.show_tracks_list)).getChildAt(0).findViewById(R.id.track_play_button).performClick();
		final PlayerManager player = Managers.getManager(PlayerManager.class);
		waitFor("the episode", () -> player.getLoadingState() == PlayerManager.LoadingState.LOADED);
		main.findViewById(R.id.player_controls_chatButton).performClick();
		main.findViewById(R.id.player_controls_likeButton).performClick();
		Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup();

		assertEquals(Arrays.asList("/application/30397", "/application/30397/player", "/application/30397/chat", "/application/30397/login"),
			screens("UA-00000000-1"));
		assertEquals(Arrays.asList("/", "/player", "/chat", "/login"), screens("UA-00000000-2"));
	}

	/**
	 * The screens of the newest tracker for the id (the analytics instance outlives the test's
	 * application), a repeat of the same screen counted once.
	 */
	private static List<String> screens(String trackingId) {
		Tracker tracker = null;
		for (Tracker each : GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTrackers()) {
			if (each.getTrackingId().equals(trackingId)) {
				tracker = each;
			}
		}
		List<String> screens = new ArrayList<String>();
		for (Map<String, String> hit : tracker.getSentHits()) {
			String screen = hit.get(Tracker.KEY_SCREEN_NAME);
			if (screen != null && (screens.isEmpty() || !screen.equals(screens.get(screens.size() - 1)))) {
				screens.add(screen);
			}
		}
		return screens;
	}
}
