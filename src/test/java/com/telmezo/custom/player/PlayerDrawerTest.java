/*
 * Exercises the player drawer of MainActivity from a row's play button onward. The create listener
 * records every MediaPlayer shadow, so playing() can tell which URL under the telmezo.standin.url
 * base is started. Time moves only through idleFor and waitForMedia: both advance the main looper,
 * and idleFor also draws the window so the drawer and chat animations progress. Tests check button
 * states, stream offsets, seek-bar times, likes against the server, the share and download
 * intents, Back handling, EventBus registration and the live layout.
 */
package com.telmezo.custom.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telmezo.custom.MainActivity;
import com.telmezo.custom.TelmezoTestCase;
import com.telmezo.custom.login.LoginActivity;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.custom.show.TrackPlayPauseButton;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.audio.console.ConsoleMixerState;
import com.telmezo.lib.audio.player.PlaybackState;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.events.ConsoleMixerStateEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.widgets.WaveformView;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The player drawer and its controls, from a row's play button to the stand-in's media.
 */
public class PlayerDrawerTest extends TelmezoTestCase {

	/**
	 * Holds the shadows of every MediaPlayer the app creates during a test; the create listener
	 * fills it and playing() scans it.
	 */
	private final List<ShadowMediaPlayer> _players = new ArrayList<ShadowMediaPlayer>();
	/**
	 * Base URL of the server the app talks to; the media, share and download URLs are all built on
	 * it.
	 */
	private final String _base = System.getProperty("telmezo.standin.url");

	@Before
	public void recordMediaPlayers() {
		// Registered before the app starts, so no player created during startup is missed.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> _players.add(shadow));
	}

	@Test
	public void playsFromTheListPrerollFirstThenTheContent() throws Exception {
		MainActivity main = startApp();
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.main_layout);
		// Before anything plays, the drawer cannot be swiped open and its action bar button is
		// hidden.
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.RIGHT));
		assertEquals(View.GONE, actionBarButton(main, R.id.actionbar_button_player_open).getVisibility());

		TrackPlayPauseButton rowButton = rowButton(main, 1038);
		rowButton.performClick();
		PlayerPlayPauseButton playerButton = (PlayerPlayPauseButton) main.findViewById(R.id.player_controls_playButton);
		// Both buttons show BUFFERING right after the click, before any time has passed.
		assertEquals(PlaybackState.BUFFERING, rowButton.getState());
		assertEquals(PlaybackState.BUFFERING, playerButton.getState());
		// idleFor draws frames while it idles, which is what moves the drawer open.
		idleFor(main, 1000);
		assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.RIGHT));
		assertEquals("#38 Sailing lessons", ((TextView) main.findViewById(R.id.player_info_title)).getText().toString());

		// The preroll plays first, and the episode stream at offset 0 must not have started yet.
		waitForMedia("the preroll to play", () -> playing("/media/preroll/1038.mp3"));
		assertFalse(playing("/media/episode/1038.mp3?offset=0"));
		assertEquals(PlaybackState.PLAYING, rowButton.getState());
		assertEquals(PlaybackState.PLAYING, playerButton.getState());

		// Five seconds of media time are expected to end the preroll and hand over to the content.
		idleFor(main, 5000);
		waitForMedia("the content after the preroll", () -> playing("/media/episode/1038.mp3?offset=0"));
		assertEquals(PlaybackState.PLAYING, playerButton.getState());

		// One click while playing stops both buttons and the content stream together.
		playerButton.performClick();
		assertEquals(PlaybackState.STOPPED, rowButton.getState());
		assertEquals(PlaybackState.STOPPED, playerButton.getState());
		assertFalse(playing("/media/episode/1038.mp3?offset=0"));
	}

	@Test
	public void pauseThenPlayResumesFromWhereItStopped() throws Exception {
		MainActivity main = startPlaying(1039);
		PlayerManager player = Managers.getManager(PlayerManager.class);
		idleFor(main, 30000);
		View playButton = main.findViewById(R.id.player_controls_playButton);
		playButton.performClick();
		// The 500 ms delta covers the 50 ms idle steps and the prepare delay.
		assertEquals(30000, player.getCurrentPosition(), 500);
		long stoppedAt = player.getCurrentPosition();

		playButton.performClick();
		// Playing again opens a new stream whose offset query is the stopped position in
		// milliseconds.
		waitForMedia("the stream from the offset", () -> playing("/media/episode/1039.mp3?offset=" + stoppedAt));
		idleFor(main, 10000);
		// The position counts from the offset, so it reads about stoppedAt + 10000 after 10 s
		// more.
		assertEquals(stoppedAt + 10000, player.getCurrentPosition(), 500);
		// A second stop counts from the first one
		playButton.performClick();
		long stoppedAgainAt = player.getCurrentPosition();
		assertEquals(stoppedAt + 10000, stoppedAgainAt, 500);
		playButton.performClick();
		// The second resume must request the later offset, which shows that offsets do not reset
		// between pauses.
		waitForMedia("the stream from the second stop", () -> playing("/media/episode/1039.mp3?offset=" + stoppedAgainAt));

		// Played to its end (the stand-in's media lasts an hour), the position is the end
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600000 - stoppedAgainAt + 1000));
		// The extra second after the remaining time makes sure the end is passed; the state is
		// then STOPPED and the position holds at 3600000 ms.
		assertEquals(PlaybackState.STOPPED, Managers.getManager(PlayerManager.class).getPlaybackState());
		assertEquals(3600000, player.getCurrentPosition(), 500);
	}

	@Test
	public void draggingTheSeekBarPlaysFromThatPointAndTheTimesFollow() throws Exception {
		MainActivity main = startPlaying(1039);
		SeekBar seek = (SeekBar) main.findViewById(R.id.player_info_waveformSeek);
		TextView left = (TextView) main.findViewById(R.id.player_info_leftTime);
		TextView right = (TextView) main.findViewById(R.id.player_info_rightTime);
		assertEquals(View.VISIBLE, seek.getVisibility());
		// For an episode that is not live, the seek bar shows, the waveform view is invisible and
		// the live label is gone.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.player_info_waveformView).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.player_info_live).getVisibility());

		// Episode 1039 lasts 2383 s: a quarter of it is 595.75 s
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
		// The touch callbacks are called by hand around setProgress, in the order a real drag
		// produces: start, change with fromUser true, stop.
		listener.onStartTrackingTouch(seek);
		seek.setProgress(250);
		listener.onProgressChanged(seek, 250, true);
		// Left is the elapsed 595.75 s, shown as 09:56, and right is the remaining 1787.25 s,
		// shown as 29:47; both round to the nearest second.
		assertEquals("09:56", left.getText().toString());
		assertEquals("29:47", right.getText().toString());
		// Only releasing the bar seeks, after which the stream starts at offset 595750 ms.
		listener.onStopTrackingTouch(seek);

		waitForMedia("the stream from the dragged point", () -> playing("/media/episode/1039.mp3?offset=595750"));
		// After 60 s more, elapsed is 655.75 s (10:56) and remaining is 1727.25 s (28:47); 655.75
		// / 2383 of a 1000-step bar gives progress 275.
		idleFor(main, 60000);
		waitFor("the times to follow", () -> "10:56".equals(left.getText().toString()));
		assertEquals("28:47", right.getText().toString());
		waitFor("the bar to follow", () -> seek.getProgress() == 275);
	}

	@Test
	public void likeAndUnlikeReachTheServerWhenSignedIn() throws Exception {
		MainActivity main = startApp();
		// Signing in before playing means the like goes straight to the server, without the login
		// wall.
		signIn("stranger@example.com", "stranger-pass");
		startPlaying(main, 1039);
		PlayerLikeButton like = (PlayerLikeButton) main.findViewById(R.id.player_controls_likeButton);
		// The current count is read first, so the test compares against it and not against a fixed
		// number.
		int likes = serverLikes(1039);
		assertFalse(like.isSelected());

		like.performClick();
		assertTrue(like.isSelected());
		// No activity was started, so no login wall was shown.
		assertNull(shadowOf(main).peekNextStartedActivity());
		// The button turns selected at once while the server count follows later, hence the wait.
		waitFor("the like on the server", () -> serverLikes(1039) == likes + 1);

		like.performClick();
		assertFalse(like.isSelected());
		waitFor("the unlike on the server", () -> serverLikes(1039) == likes);
	}

	@Test
	public void likeSignedOutAsksForLoginFirst() throws Exception {
		MainActivity main = startPlaying(1039);
		PlayerLikeButton like = (PlayerLikeButton) main.findViewById(R.id.player_controls_likeButton);
		int likes = serverLikes(1039);

		like.performClick();
		// Signed out, the click still selects the button at once and starts LoginActivity for a
		// result.
		assertTrue(like.isSelected());
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// Feeding back result 3, the cancel code, deselects the like.
		shadowOf(main).receiveResult(login.intent, 3, login.intent);
		assertFalse(like.isSelected());

		like.performClick();
		login = shadowOf(main).getNextStartedActivityForResult();
		// This time a real LoginActivity is built from the same intent, so its result carries the
		// request id back.
		LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
		signIn("stranger@example.com", "stranger-pass");
		waitFor("the login screens to close", () -> loginActivity.isFinishing());
		assertEquals(2, shadowOf(loginActivity).getResultCode());
		// Result 2 with the activity's own result intent completes the pending like, which then
		// reaches the server.
		shadowOf(main).receiveResult(login.intent, 2, shadowOf(loginActivity).getResultIntent());
		assertTrue(like.isSelected());
		waitFor("the like on the server", () -> serverLikes(1039) == likes + 1);
	}

	@Test
	public void shareAndDownloadStartTheirIntentsWithTheEpisodeUrls() throws Exception {
		MainActivity main = startPlaying(1039);

		main.findViewById(R.id.player_controls_shareButton).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text is the episode's page URL under the base.
		assertEquals(_base + "/site/episode/1039", share.getStringExtra(Intent.EXTRA_TEXT));

		main.findViewById(R.id.player_controls_downloadButton).performClick();
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// Download opens the mp3 URL with ACTION_VIEW instead of fetching it in the app.
		assertEquals(_base + "/download/episode/1039.mp3", download.getDataString());
	}

	@Test
	public void backClosesTheChatThenThePlayer() throws Exception {
		MainActivity main = startPlaying(1039);
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.main_layout);
		View chat = main.findViewById(R.id.player_chat_container);
		assertEquals(View.GONE, chat.getVisibility());

		// The chat starts hidden and shows after its button plus one second of drawn frames.
		main.findViewById(R.id.player_controls_chatButton).performClick();
		idleFor(main, 1000);
		assertEquals(View.VISIBLE, chat.getVisibility());

		// Back closes the chat first and leaves the drawer open.
		main.onBackPressed();
		idleFor(main, 1000);
		assertFalse(chat.isShown());
		assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));

		// A second Back closes the drawer but does not finish the activity.
		main.onBackPressed();
		idleFor(main, 1000);
		assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
		assertFalse(main.isFinishing());

		// The action bar buttons open and close it again
		actionBarButton(main, R.id.actionbar_button_player_open).performClick();
		idleFor(main, 1000);
		assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
		actionBarButton(main, R.id.actionbar_button_player_close).performClick();
		idleFor(main, 1000);
		assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
	}

	@Test
	public void chatOpenedAgainWhileClosingStaysOpen() throws Exception {
		MainActivity main = startPlaying(1039);
		View chat = main.findViewById(R.id.player_chat_container);
		main.findViewById(R.id.player_controls_chatButton).performClick();
		idleFor(main, 1000);

		// Back starts closing it, and a frame starts the exit animation
		main.onBackPressed();
		// Drawing one frame is what starts the exit animation, and the container stays visible
		// while it runs.
		main.getWindow().getDecorView().draw(new Canvas());
		assertTrue(chat.getAnimation().hasStarted());
		assertEquals(View.VISIBLE, chat.getVisibility());
		// Clicking during that animation must leave the chat visible once the animation time has
		// passed.
		main.findViewById(R.id.player_controls_chatButton).performClick();
		idleFor(main, 1000);
		assertEquals(View.VISIBLE, chat.getVisibility());
	}

	@Test
	public void thePlayerLeavesTheBusWithItsScreenAndUnloadsWhenTheConsoleStarts() throws Exception {
		startPlaying(1039);
		// A second MainActivity is built to reach its player info fragment, tagged info inside the
		// drawer fragment's child manager, and see it on the default EventBus.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		Fragment info = screen.get().getSupportFragmentManager().findFragmentById(R.id.main_drawer).getChildFragmentManager().findFragmentByTag("info");
		assertTrue(EventBus.getDefault().isRegistered(info));
		// Destroying the screen must unregister the fragment; otherwise the bus would keep
		// delivering events to a destroyed view.
		screen.pause().stop().destroy();
		assertFalse(EventBus.getDefault().isRegistered(info));

		// A console mixer STARTING event unloads the player that startPlaying had loaded.
		EventBus.getDefault().post(new ConsoleMixerStateEvent(ConsoleMixerState.STARTING));
		assertEquals(PlayerManager.LoadingState.UNLOADED, Managers.getManager(PlayerManager.class).getLoadingState());
	}

	@Test
	public void liveEpisodeShowsItsLabelAndTheLiveWaveform() throws Exception {
		MainActivity main = startApp();
		rowButton(main, 1040).performClick();
		// Live episode 1040 also starts with a preroll before its stream at offset 0.
		waitFor("the live episode to load", () -> Managers.getManager(PlayerManager.class).getLoadingState() == PlayerManager.LoadingState.LOADED);
		waitForMedia("the preroll to play", () -> playing("/media/preroll/1040.mp3"));
		idleFor(main, 5000);
		waitForMedia("the live stream", () -> playing("/media/episode/1040.mp3?offset=0"));

		// In the live layout the label shows, the publish date and the download button are hidden,
		// and the waveform view replaces the seek bar.
		assertEquals(View.VISIBLE, main.findViewById(R.id.player_info_live).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.player_info_published_at).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.player_info_waveformSeek).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.player_controls_downloadButton).getVisibility());
		WaveformView waveform = (WaveformView) main.findViewById(R.id.player_info_waveformView);
		assertEquals(View.VISIBLE, waveform.getVisibility());
		// The waveform view draws from the player manager's own provider.
		assertEquals(Managers.getManager(PlayerManager.class).getWaveformProvider(), waveform.getProvider());
		// Waits until the first series of points holds a positive value, which shows that live
		// levels are arriving.
		waitFor("live waveform points", () -> Arrays.stream(waveform.getProvider().getPoints().first).anyMatch(v -> v > 0));

		idleFor(main, 60000);
		TextView right = (TextView) main.findViewById(R.id.player_info_rightTime);
		waitFor("the elapsed time", () -> "01:00".equals(right.getText().toString()));
		// For live audio the right time counts elapsed time, so 60 s reads 01:00, and the left
		// time stays empty.
		assertEquals("", ((TextView) main.findViewById(R.id.player_info_leftTime)).getText().toString());
	}

	/**
	 * Starts the app and plays the episode from its row, returning once the episode's own stream
	 * at offset 0 is playing.
	 */
	private MainActivity startPlaying(int episodeId) throws Exception {
		MainActivity main = startApp();
		startPlaying(main, episodeId);
		return main;
	}

	private void startPlaying(MainActivity main, int episodeId) throws Exception {
		rowButton(main, episodeId).performClick();
		waitForMedia("episode " + episodeId + " to play", () -> playing("/media/episode/" + episodeId + ".mp3?offset=0"));
	}


	/**
	 * Only rows that currently have views are searched: child i sits at adapter position
	 * getFirstVisiblePosition() + i, so an episode scrolled out of view throws instead of
	 * matching.
	 */
	private static TrackPlayPauseButton rowButton(MainActivity main, int episodeId) {
		ListView list = (ListView) main.findViewById(R.id.show_tracks_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			if (item instanceof Episode && ((Episode) item).getEpisodeId() == episodeId) {
				return (TrackPlayPauseButton) list.getChildAt(i).findViewById(R.id.track_play_button);
			}
		}
		throw new AssertionError("No row shown for episode " + episodeId);
	}

	private static View actionBarButton(MainActivity main, int id) {
		// The open and close buttons live in the action bar's custom view, not in the activity
		// layout.
		return main.getSupportActionBar().getCustomView().findViewById(id);
	}

	/**
	 * Whether a media player of the app plays the stand-in's media at the path.
	 */
	private boolean playing(String path) {
		// The path, query included, is joined to the base and compared with each player's data
		// source, so offsets must match exactly.
		DataSource source = DataSource.toDataSource(_base + path);
		for (ShadowMediaPlayer player : _players) {
			// A player counts only once it is STARTED; a prepared or stopped player with the same
			// source does not.
			if (source.equals(player.getDataSource()) && player.getState() == ShadowMediaPlayer.State.STARTED) {
				return true;
			}
		}
		return false;
	}

	private int serverLikes(int episodeId) throws Exception {
		// Likes are read from the server's episode JSON under episode.stats.likes.
		return standInGet("/episode/" + episodeId).getJSONObject("episode").getJSONObject("stats").getInt("likes");
	}

	/**
	 * Moves the media clock on (plain idling does not), drawing the window as a device does, which
	 * moves the drawer and the chat's animation.
	 */
	private static void idleFor(MainActivity main, long millis) {
		// Works in steps of 50 ms with a draw after each; the last step is shorter, so 1030 ms
		// gives twenty steps of 50 ms and then one of 30 ms.
		for (long done = 0; done < millis; done += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - done)));
			main.getWindow().getDecorView().draw(new Canvas());
		}
	}

	/**
	 * Like waitFor, while the media clock moves on a little at a time (the prepare delay).
	 */
	private static void waitForMedia(String what, Callable<Boolean> condition) throws Exception {
		// The 10 s limit is measured in real time, not in looper time.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
			// Each pass advances the looper by 10 ms and sleeps 10 ms, so work on other threads
			// has time to land.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}
}
