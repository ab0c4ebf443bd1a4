/*
 * Immutable event carrying a playback state together with the player that reported it.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.audio.player.PlaybackState;
import com.telmezo.lib.audio.player.PlayerManager;

public class PlayerPlaybackChangeEvent {
	private final PlayerManager			_player;
	private final PlaybackState			_state;
	
	/**
	 * Creates a new event
	 */
	public PlayerPlaybackChangeEvent(PlayerManager player, PlaybackState state) {
		_player = player;
		_state = state;
	}
	
	/**
	 * Gets the player state
	 */
	public PlaybackState getState() {
		return _state;
	}

	@Override
	public boolean equals(Object other) {
		// Only another event of this class can match; any other object, or null, gives false.
		if(other instanceof PlayerPlaybackChangeEvent) {
			return this.equals((PlayerPlaybackChangeEvent)other);
		}
		
		return false;
	}
	
    public boolean equals(PlayerPlaybackChangeEvent other) {
        // Both fields are compared by reference, so the player must be the very same instance and
        // the state the same object.
        return other != null && other._player == _player && other._state == _state;
    }
}
