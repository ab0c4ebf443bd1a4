package com.telmezo.lib.audio.player;

/**
 * Receives the state changes of an AudioPlayer. The player argument lets a receiver ignore
 * players it no longer follows.
 */
public interface AudioPlayerListener {
	public void onAudioPlayerStateChange(AudioPlayer player, AudioPlayer.State state);
}
