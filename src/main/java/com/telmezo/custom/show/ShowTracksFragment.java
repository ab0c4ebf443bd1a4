/*
 * Lists the current show's episodes in a PaginatedListView through ShowTracksAdapter, with
 * pull-to-refresh on both the list and its empty view. The adapter is built in onAttach from
 * DataManager's show id, bound to the list in onCreateView, and its first page is loaded in
 * onActivityCreated. Page-load callbacks drive the refresh spinners and the host MainActivity's
 * action bar state, and a failure shows either the full error view with retry or a notification.
 */
package com.telmezo.custom.show;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.MainActivity;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.helpers.NotificationsHelper;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.lists.PaginatedListView;
import com.telmezo.lib.lists.PaginatedListViewListener;
import com.telmezo.lib.managers.Managers;

public class ShowTracksFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, PaginatedListViewListener {

	private ShowTracksAdapter _tracksAdapter;
    private PaginatedListView _tracksList;
    private SwipeRefreshLayout _tracksRefresh;
	private SwipeRefreshLayout _emptyRefresh;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        DataManager dataManager = Managers.getManager(DataManager.class);

		// Requires DataManager to already hold a show, since its id fixes which episodes the
		// adapter loads.
		_tracksAdapter = new ShowTracksAdapter(dataManager.getShow().getShowId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.show_tracks, container, false);

		_tracksList = (PaginatedListView) view.findViewById(R.id.show_tracks_list);
		_tracksRefresh = (SwipeRefreshLayout) view.findViewById(R.id.show_tracks_list_refresh);
		_emptyRefresh = (SwipeRefreshLayout) view.findViewById(R.id.show_tracks_empty_refresh);
		
		// Init list view
		_tracksList.setEmptyView(view.findViewById(R.id.show_tracks_empty_refresh));
		_tracksList.setAdapter(_tracksAdapter);
		_tracksList.setListener(this);
		
		// Init loading and empty view
		((TextView)view.findViewById(R.id.list_empty_message)).setText(
			getResources().getString(R.string.show_tracks_empty));
		
		// Init pull to refresh
		_tracksRefresh.setOnRefreshListener(this);
		_emptyRefresh.setOnRefreshListener(this);
		
		_tracksRefresh.setColorScheme(
			R.color.refresh_color_1, 
			R.color.refresh_color_2, 
			R.color.refresh_color_3,
			R.color.refresh_color_4);
		
		_emptyRefresh.setColorScheme(
			R.color.refresh_color_1, 
			R.color.refresh_color_2, 
			R.color.refresh_color_3,
			R.color.refresh_color_4);

        // Returns the layout wrapped by _wrapWithErrorView rather than the raw inflated view.
        return _wrapWithErrorView(view, inflater, container);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Start loading the data
		_tracksAdapter.loadFirstPage();
    }

    @Override
    public void onRefresh() {
		// When refresh() returns false, both spinners started by the swipe gesture are stopped
		// here; otherwise the first-page success or failure callback stops them.
		if (!_tracksAdapter.refresh()) {
			_tracksRefresh.setRefreshing(false);
			_emptyRefresh.setRefreshing(false);
		}
    }

	@Override
	public void onPageLoad(boolean isFirstPage) {
		// Only first-page loads show the spinner and switch the action bar, and the cast requires
		// the host activity to be a MainActivity.
		if(getView() != null && isFirstPage) {
			_tracksRefresh.setRefreshing(true);
			((MainActivity)getActivity()).setActionBarState(MainActivity.ActionBarState.REFRESH);
		}
	}

	@Override
	public void onPageLoadSuccess(boolean isFirstPage) {
		if(getView() != null && isFirstPage) {
			_tracksRefresh.setRefreshing(false);
			_emptyRefresh.setRefreshing(false);
			((MainActivity)getActivity()).setActionBarState(MainActivity.ActionBarState.NORMAL);
		}
	}

	@Override
	public void onPageLoadFailure(boolean isFirstPage, ApiError error) {
		if(getView() == null) {
			return;
		}
		
		if(isFirstPage) {
			_tracksRefresh.setRefreshing(false);
			_emptyRefresh.setRefreshing(false);
			((MainActivity)getActivity()).setActionBarState(MainActivity.ActionBarState.NORMAL);
		} 
		
		// With no rows loaded, the full error view with retry is shown; with rows already present
		// the list stays and a notification carries the message, using an empty string when error
		// is null.
		if(_tracksAdapter.isEmpty()) {
			String errorMessage = error != null ? error.getMessage() : null;
			_showError(errorMessage, true);
		} else {
			NotificationsHelper.showNotification(
				getActivity(), 
				getResources().getString(
					R.string.show_tracks_load_error, 
					error != null ? error.getMessage() : ""));
		}
	}
	
	@Override
	protected void _onErrorTapToRetry() {
		// Hides the error view before reloading from the first page, whose callbacks then drive
		// the spinners and action bar again.
		_hideError();
		_tracksAdapter.loadFirstPage();
	}
}
