package com.telmezo.lib.api;

import com.telmezo.android.http.HttpHost;

/**
 * This class just provides some routes we need to use to get assets from Telmezo servers
 *
 */
public class HttpRouteBuilder {

	private final HttpHost _apiHost;
	private final HttpHost _wwwHost;

	public HttpRouteBuilder(HttpHost apiHost, HttpHost wwwHost) {
		_apiHost = apiHost;
		_wwwHost = wwwHost;
	}
	
	/**
	 * @param episodeId
	 * @return Routes to download the episode in MP3 format
	 */
	public String buildEpisodeDownloadUrl(int episodeId) {
		// The URL is prefixed with the API host's string form. Episode 42 becomes
		// "<host>/download/episode/42.mp3".
		return _apiHost + "/download/episode/"+episodeId+".mp3";
	}
	
}
