package com.telmezo.lib.api.resources;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Statistics of an episode.
 */
public class EpisodeStatistics implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private final int _plays;
	private final int _likes;
	
	public EpisodeStatistics(int plays, int likes) {
		_plays = plays;
		_likes = likes;
	}
	
	public int getPlays() {
		return _plays;
	}
	
	public int getLikes() {
		return _likes;
	}
	
	/**
	 * From {"plays": n, "likes": n}; a missing count is 0. Null JSON gives null.
	 */
	public static EpisodeStatistics createFromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		
		return new EpisodeStatistics(json.optInt("plays", 0), json.optInt("likes", 0));
	}
	
}
