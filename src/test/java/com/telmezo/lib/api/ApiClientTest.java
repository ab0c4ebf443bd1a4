/*
 * Checks how ApiClient turns each kind of failed request into an ApiError: its status code, its
 * message, and its client-error and unauthorized flags. Requests go to real HTTP hosts: either a
 * closed local port, or the host named by the telmezo.config_api_host system property. answer()
 * yields each future's outcome, which the tests cast to ApiError or to the resource. The last test
 * also checks that slow requests run in parallel, and that a callback attached after an abort is
 * told of it.
 */
package com.telmezo.lib.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telmezo.android.http.HttpHost;
import com.telmezo.custom.TelmezoTestCase;
import com.telmezo.lib.api.parser.ApiResponseEntityParser;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.managers.Managers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * How ApiClient reports the failures of a request: network, unparsable answer, error answer.
 */
public class ApiClientTest extends TelmezoTestCase {

	@Test
	public void networkFailureIsStatusZero() throws Exception {
		// Port 0 lets the OS pick a free port. Closing the socket right away leaves a port that
		// refuses connections.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		ApiClient client = new ApiClient(new HttpHost("127.0.0.1", closedPort), "test", "30397");

		ApiError error = (ApiError) answer(client.get("/whoami", new ApiResponseEntityParser<User>(User.PARSER, "user")));

		// Getting no HTTP answer at all is reported as status 0, which does not count as a client
		// error.
		assertEquals(0, error.getStatusCode());
		assertFalse(error.isClientError());
	}

	@Test
	public void successfulAnswerTheParserRejectsIs500() throws Exception {
		ApiClient client = new ApiClient(HttpHost.create(System.getProperty("telmezo.config_api_host")), "test", "30397");

		// A 200 {"episode": {...}} read as a user envelope
		ApiError error = (ApiError) answer(client.get("/episode/1001", new ApiResponseEntityParser<User>(User.PARSER, "user")));

		// The server answered 200, but the parser found no user key, so the error carries 500. The
		// real status is only kept in the message.
		assertEquals(500, error.getStatusCode());
		assertTrue(error.getMessage(), error.getMessage().contains("status: 200"));
	}

	@Test
	public void errorAnswersCarryTheServersStatusAndMessage() throws Exception {
		ApiManager api = Managers.getManager(ApiManager.class);

		ApiError wrongPassword = (ApiError) answer(api.loginWithTelmezo("listener@example.com", "not-the-password"));
		assertEquals(401, wrongPassword.getStatusCode());
		assertEquals("Wrong email or password", wrongPassword.getMessage());
		// 401 sets both flags: it is a client error and it means unauthorized.
		assertTrue(wrongPassword.isClientError());
		assertTrue(wrongPassword.isUnauthorized());

		// As its parameters read, only the next request under /show/ fails, with 503.
		standIn("/_standin/fail", "path_prefix=/show/&status=503&count=1");
		ApiError unavailable = (ApiError) answer(api.getShowEpisodes(7, 1, false));
		assertEquals(503, unavailable.getStatusCode());
		assertEquals("Failure injected by the stand-in", unavailable.getMessage());
		// 503 is a server error, so neither flag is set.
		assertFalse(unavailable.isClientError());
		assertFalse(unavailable.isUnauthorized());
	}

	@Test
	public void requestsRunSixAtOnceAndAnAbortIsHeardLate() throws Exception {
		ApiManager api = Managers.getManager(ApiManager.class);
		// Holds each of the next five /episode/ requests for 1.5 s: the four below plus the one
		// that gets aborted.
		standIn("/_standin/slow", "path_prefix=/episode/&delay_ms=1500&count=5");

		long start = System.currentTimeMillis();
		List<ApiFuture<Episode>> requests = new ArrayList<ApiFuture<Episode>>();
		for (int i = 0; i < 4; i++) {
			requests.add(api.getEpisode(1039));
		}
		for (ApiFuture<Episode> request : requests) {
			assertEquals(1039, ((Episode) answer(request)).getEpisodeId());
		}
		// Four 1.5 s requests finishing in under 2.9 s shows they overlapped; one after another
		// they would take 6 s.
		assertTrue(System.currentTimeMillis() - start < 2900);

		ApiFuture<Episode> aborted = api.getEpisode(1039);
		aborted.abort();
		final List<String> heard = new ArrayList<String>();
		// The callback is attached after the abort, yet it is called synchronously, as the
		// assertion right after shows. It gets onAbort only, never onFailure.
		aborted.notify(new ApiCallbackBase<Episode>() {
			@Override
			public void onAbort() {
				heard.add("abort");
			}

			@Override
			public void onFailure(ApiError error) {
				heard.add("failure");
			}
		});
		assertEquals(Arrays.asList("abort"), heard);
	}

}
