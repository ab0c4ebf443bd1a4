/*
 * Immutable event carrying a player, its loading state and the episode concerned.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.audio.player.PlayerManager;

public class PlayerLoadingChangeEvent {
	private final PlayerManager					_player;
	private final PlayerManager.LoadingState	_state;
	private final Episode						_episode;
	
	/**
	 * None of the arguments are checked, so any of the three may be null.
	 */
	public PlayerLoadingChangeEvent(PlayerManager player, PlayerManager.LoadingState state, Episode episode) {
		_player = player; 
		_state = state;
		_episode = episode;
	}
	
	public PlayerManager.LoadingState getState() {
		return _state;
	}
	
	public Episode getEpisode() {
		return _episode;
	}
}
