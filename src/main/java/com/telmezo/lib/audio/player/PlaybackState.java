package com.telmezo.lib.audio.player;

/**
 * Playback state reported by the PlayerManager and shown by the play / pause buttons.
 * A player that failed is reported as STOPPED, so it can be started again.
 */
public enum PlaybackState {
	STOPPED,
	BUFFERING,
	PLAYING
}
