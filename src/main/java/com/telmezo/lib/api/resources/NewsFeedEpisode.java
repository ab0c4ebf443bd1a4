package com.telmezo.lib.api.resources;

import java.io.Serializable;

/**
 * Summary of an episode as a news feed lists it, turned into a partial Episode by
 * Episode.parseFromNewsFeedEpisode.
 */
public class NewsFeedEpisode implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private final int _episodeId;
	private final String _title;
	private final Image _image;
	private final boolean _live;
	
	public NewsFeedEpisode(int episodeId, String title, Image image, boolean live) {
		_episodeId = episodeId;
		_title = title;
		_image = image;
		_live = live;
	}
	
	public int getEpisodeId() {
		return _episodeId;
	}
	
	public String getTitle() {
		return _title;
	}
	
	public Image getImage() {
		return _image;
	}
	
	public boolean isLive() {
		return _live;
	}
	
}
