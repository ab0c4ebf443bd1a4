/*
 * Plays a streamed episode through NativeAudioPlayer on Robolectric's ShadowMediaPlayer and checks
 * that play after stop works again. The create listener captures the shadow of the MediaPlayer the
 * player builds, so the test can set how it treats invalid calls and can read its state. Advancing
 * the main looper clock drives preparation and playback time.
 */
package com.telmezo.lib.audio.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telmezo.custom.TelmezoTestCase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class NativeAudioPlayerTest extends TelmezoTestCase {

	@Test
	public void playsAgainAfterAStop() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Must be set before the player is built, since the listener only sees MediaPlayers
		// created afterwards.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		NativeAudioPlayer player = new NativeAudioPlayer(System.getProperty("telmezo.standin.url") + "/media/episode/1039.mp3?offset=0", false);
		// As a device: a call the player's state doesn't allow puts it in error
		players.get(0).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		player.prepare();
		// Preparation completes on the looper, so one second of idling lets the player reach
		// READY_TO_PLAY.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(AudioPlayer.State.READY_TO_PLAY, player.getState());

		player.play();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		player.stop();
		assertEquals(AudioPlayer.State.STOPPED, player.getState());
		// A stopped MediaPlayer does not allow start until it is prepared again. Under EMULATE,
		// reaching STARTED below shows the player prepares again before starting.
		player.play();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

		assertEquals(AudioPlayer.State.PLAYING, player.getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// 10 s before the stop plus 10 s after it make 20000 ms, within 100 ms, so playback
		// resumes from where it stopped rather than from 0.
		assertEquals(20000, player.getCurrentPosition(), 100);
	}
}
