/*
 * Supplies paged episode rows for one show: each page is requested from ApiManager by show id and
 * page number, and each row is a TrackItemView filled with its episode.
 */
package com.telmezo.custom.show;

import android.view.View;

import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.api.ApiCallback;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.ApiPager;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.async.AsyncFutureGroup;
import com.telmezo.lib.lists.PagerListViewAdapter;
import com.telmezo.lib.managers.Managers;

public class ShowTracksAdapter extends PagerListViewAdapter<Episode> {

	private final int _showId;
	/**
	 * Each page request is passed to this group through notify, in addition to the caller's
	 * callback.
	 */
	private final AsyncFutureGroup _futures;

	public ShowTracksAdapter(int showId) {
		_showId = showId;
		_futures = new AsyncFutureGroup();
	}
	
	@Override
	protected long _getItemId(Episode item) {
		// Episode ids serve as the row ids.
		return item.getEpisodeId();
	}
	
	@Override
	protected int _getResource(Episode item) {
		// All rows share the single track_item layout.
		return R.layout.track_item;
	}
	
	@Override
	protected void _hydrateView(Episode episode, View view) {
		// The cast requires the root of track_item to be a TrackItemView.
		TrackItemView trackView = (TrackItemView)view;
		trackView.setEpisode(episode);
	}
	
	@Override
	protected void _loadPageData(int page, ApiCallback<ApiPager<Episode>> callback) {		
		Managers.getManager(ApiManager.class)
			.getShowEpisodes(_showId, page, false)
			.notify(_futures)
			.notify(callback);
	}

}
