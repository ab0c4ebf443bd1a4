/*
 * Drives UserManager's background sync and sign-out. The first test sets the last sync time kept
 * by CustomUserConfig to 5 hours back and then to 7 hours back, restarting MainActivity after
 * each, and expects a sync and the sign-out of the revoked user only the second time. The second
 * test makes the server answer one like with 403 and expects a sign-out. The third checks that a
 * slow whoami answer arriving after a sign-out and a new sign-in leaves the new user and key in
 * place.
 */
package com.telmezo.lib.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import com.telmezo.custom.MainActivity;
import com.telmezo.custom.TelmezoTestCase;
import com.telmezo.custom.config.CustomUserConfig;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.managers.Managers;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The signed-in user in the background: re-read on start at most every 6 hours, signed out when the
 * server no longer accepts the key.
 */
public class UserManagerTest extends TelmezoTestCase {

	private static final long HOUR = 3600 * 1000L;

	@Test
	public void userSyncRunsOnStartAfterSixHoursAndSignsOutARevokedKey() throws Exception {
		final UserManager users = signIn("listener@example.com", "listener-pass");
		final CustomUserConfig config = new CustomUserConfig(RuntimeEnvironment.getApplication().getSharedPreferences("telmezo", Context.MODE_PRIVATE));
		startApp();
		// Waiting for the first sync ensures its time has been written before the next steps
		// overwrite it.
		waitFor("the first user sync", () -> config.getLastUserSync() > 0);
		// From here the key of user 11 is revoked, so any sync that runs should sign out.
		standIn("/_standin/revoke", "user_id=11");

		// 5 hours back is under the 6-hour limit, so this start must not sync; settle gives a sync
		// sent by mistake time to come back before the check.
		config.setLastUserSync(new Date().getTime() - 5 * HOUR);
		Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		assertTrue(users.isUserLogged());

		// 7 hours back is past the limit, so this start syncs, and the revoked key signs the user
		// out.
		config.setLastUserSync(new Date().getTime() - 7 * HOUR);
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor("the sign-out", () -> !users.isUserLogged());
	}

	@Test
	public void forbiddenAnswerToALikeSignsOut() throws Exception {
		final UserManager users = signIn("listener@example.com", "listener-pass");
		MainActivity main = startApp();
		((ListView) main.findViewById(R.id.show_tracks_list)).getChildAt(0).findViewById(R.id.track_play_button).performClick();
		final PlayerManager player = Managers.getManager(PlayerManager.class);
		waitFor("the episode", () -> player.getLoadingState() == PlayerManager.LoadingState.LOADED);
		// Only the like request for the loaded episode fails, once (count=1), with status 403.
		standIn("/_standin/fail", "path_prefix=/episode/" + player.getCurrentEpisode().getEpisodeId() + "/like&status=403&count=1");

		main.findViewById(R.id.player_controls_likeButton).performClick();

		waitFor("the sign-out", () -> !users.isUserLogged());
	}

	@Test
	public void aSyncThatComesBackAfterAnotherSignInLeavesTheNewUser() throws Exception {
		UserManager users = signIn("listener@example.com", "listener-pass");
		// The next whoami answer is held for 1000 ms, once, so the sync started below is still
		// open during the sign-out and the new sign-in.
		standIn("/_standin/slow", "path_prefix=/whoami&delay_ms=1000&count=1");
		users.syncUser(true);
		// At 300 ms the sync has been sent but not yet answered.
		Thread.sleep(300);

		users.logout();
		signIn("stranger@example.com", "stranger-pass");
		int stranger = users.getUser().getUserId();
		// 1500 ms goes past the 1000 ms delay, so the old answer has come back before the checks.
		Thread.sleep(1500);
		settle();

		assertEquals(stranger, users.getUser().getUserId());
		// The ApiManager's authentication must be the very key object of the new user, so the late
		// answer has not replaced it.
		assertSame(users.getUser().getAuthKey(), Managers.getManager(ApiManager.class).getAuthentication());
	}

	/**
	 * Gives a request that should not have been sent the time to come back.
	 */
	private static void settle() throws Exception {
		// 50 rounds of idling plus 20 ms sleeps, about one second in all.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
