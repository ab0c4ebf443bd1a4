package com.telmezo.lib.api.resources;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Statistics of a show.
 */
public class ShowStatistics implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private final int _listenableEpisodes;
	
	public ShowStatistics(int listenableEpisodes) {
		_listenableEpisodes = listenableEpisodes;
	}
	
	/**
	 * Number of episodes that can be played.
	 */
	public int getListenableEpisodes() {
		return _listenableEpisodes;
	}
	
	/**
	 * From {"listenable_episodes": n}; a missing count is 0. Null JSON gives null.
	 */
	public static ShowStatistics createFromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		
		return new ShowStatistics(json.optInt("listenable_episodes", 0));
	}
	
}
