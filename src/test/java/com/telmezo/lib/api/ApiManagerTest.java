package com.telmezo.lib.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.auth.AuthKey;
import com.telmezo.lib.events.UserUnauthenticatedEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;
import com.telmezo.custom.TelmezoTestCase;

import de.greenrobot.event.EventBus;

import org.junit.Test;

/**
 * ApiManager's calls against the stand-in: auth keys, redirects read but not followed, pages of
 * episodes, and the sign-out on 401/403 of the calls that ask for it.
 */
public class ApiManagerTest extends TelmezoTestCase {

	@Test
	public void authKeyDigestSignsInUntilTheKeyIsRevoked() throws Exception {
		ApiManager api = Managers.getManager(ApiManager.class);
		AuthKey key = ((User) answer(api.loginWithTelmezo("listener@example.com", "listener-pass"))).getAuthKey();

		// The auth key alone signs in again and yields user 11, the account the password login
		// used.
		assertEquals(11, ((User) answer(api.loginWithTelmezo(key))).getUserId());

		// Revokes the keys of user 11 on the server, so the same key is now refused.
		standIn("/_standin/revoke", "user_id=11");
		ApiError refused = (ApiError) answer(api.loginWithTelmezo(key));
		assertEquals(401, refused.getStatusCode());
		assertEquals("Invalid or revoked API key", refused.getMessage());
	}

	@Test
	public void redirectsAreReadNotFollowed() throws Exception {
		ApiManager api = Managers.getManager(ApiManager.class);
		String base = System.getProperty("telmezo.standin.url");

		// Both URLs are the target of a redirect that is read without being followed, so they
		// point at the server's media paths. The offset of 30000 goes into the query unchanged.
		assertEquals(base + "/media/episode/1001.mp3?offset=30000", answer(api.getEpisodeStreamingUrl(1001, 30000, "test")));
		assertEquals(base + "/media/preroll/1040.mp3", answer(api.getEpisodePrerollUrl(1040)));
		// Episode 1001 has no preroll, so the call fails with 404 instead of returning a URL.
		assertEquals(404, ((ApiError) answer(api.getEpisodePrerollUrl(1001))).getStatusCode());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void episodesComeInPagesOf25() throws Exception {
		ApiManager api = Managers.getManager(ApiManager.class);

		ApiPager<Episode> first = (ApiPager<Episode>) answer(api.getShowEpisodes(7, 1, false));
		assertEquals(1, first.getCurrentPage());
		// 40 episodes at 25 per page make 2 pages: 40/25 rounded up is 2.
		assertEquals(2, first.getLastPage());
		assertEquals(25, first.getResults().size());
		assertEquals(1040, first.getResults().get(0).getEpisodeId());

		ApiPager<Episode> second = (ApiPager<Episode>) answer(api.getShowEpisodes(7, 2, false));
		assertEquals(2, second.getCurrentPage());
		assertEquals(15, second.getResults().size());
		// The last page holds the remaining 15 episodes, so index 14 is position 39 overall:
		// episode 1001.
		assertEquals(1001, second.getResults().get(14).getEpisodeId());
	}

	@Test
	public void unauthorizedAnswerSignsOutOnlyOnCallsThatAskForIt() throws Exception {
		ApiManager api = Managers.getManager(ApiManager.class);
		UserManager users = Managers.getManager(UserManager.class);
		Unauthenticated events = new Unauthenticated();
		// Registered on the default bus, where the sign-out posts its UserUnauthenticatedEvent.
		// events.count is then read after each step.
		EventBus.getDefault().register(events);

		// 401: the key was revoked
		signIn("listener@example.com", "listener-pass");
		standIn("/_standin/revoke", "user_id=11");
		assertEquals(401, ((ApiError) answer(api.getEpisode(1001))).getStatusCode());
		assertEquals(1, events.count);
		assertFalse(users.isUserLogged());
		// The 401 on getEpisode signs the user out: one event, no logged user, and no
		// authentication left in ApiManager.
		assertEquals(null, api.getAuthentication());

		// 403: someone else's message
		signIn("listener@example.com", "listener-pass");
		// Deleting message 1 of episode 1040 is refused with 403, which also signs the user out
		// and adds a second event.
		assertEquals(403, ((ApiError) answer(api.deleteEpisodeMessage(1040, 1))).getStatusCode());
		assertEquals(2, events.count);
		assertFalse(users.isUserLogged());

		// A call without the callback keeps the user signed in
		signIn("listener@example.com", "listener-pass");
		standIn("/_standin/fail", "path_prefix=/show/&status=403&count=1");
		// getShowEpisodes does not ask for the sign-out, so its 403 leaves the count at 2 and the
		// user signed in.
		assertEquals(403, ((ApiError) answer(api.getShowEpisodes(7, 1, false))).getStatusCode());
		assertEquals(2, events.count);
		assertTrue(users.isUserLogged());
	}

	/**
	 * Counts the UserUnauthenticatedEvent posted on the app's bus.
	 */
	public static class Unauthenticated {
		/**
		 * volatile, because the handler may run on a posting thread other than the test's.
		 */
		volatile int count;

		/**
		 * The default EventBus finds this handler by its onEvent name, so renaming it would stop
		 * the counting.
		 */
		public void onEvent(UserUnauthenticatedEvent event) {
			count++;
		}
	}


}
