/*
 * Immutable event pairing an episode id with a like flag, both read back through final getters.
 */
package com.telmezo.lib.events;

public class EpisodeLikeChangeEvent {
	private final int		_episodeId;
	private final boolean	_like;
	
	public EpisodeLikeChangeEvent(int episodeId, boolean like) {
		_episodeId = episodeId;
		_like = like;
	}
	
	public final int getEpisodeId() {
		return _episodeId;
	}
	
	public final boolean getLike() {
		return _like;
	}
}
