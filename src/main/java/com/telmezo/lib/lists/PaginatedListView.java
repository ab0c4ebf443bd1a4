/*
 * Connects a PaginatedListViewAdapter to the loading and retry indicators of EnhancedListView.
 * setAdapter makes this view the adapter's listener. The adapter's page events then toggle the
 * indicators and pass on to an optional outer listener. The base class's retry and infinite-scroll
 * requests ask the adapter for its next page.
 */
package com.telmezo.lib.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import com.telmezo.lib.api.ApiError;

public class PaginatedListView extends EnhancedListView implements PaginatedListViewAdapterListener {

	private PaginatedListViewAdapter<?> _adapter;
	private PaginatedListViewListener _listener;
	
	public PaginatedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PaginatedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setListener(PaginatedListViewListener listener) {
		_listener = listener;
	}
	
	/**
	 * A null adapter is accepted; any other adapter must be paginated. The old adapter is detached
	 * so its late page events no longer drive this view.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter != null && !(adapter instanceof PaginatedListViewAdapter<?>)) {
			throw new IllegalArgumentException("The adapter MUST be an instanceof PaginatedListViewAdapter");
		}
		
		// Unset the previous listener
		if (_adapter != null) {
			_adapter.setListener(null);
		}
		
		super.setAdapter(adapter);
		_adapter = (PaginatedListViewAdapter<?>)adapter;
		
		// Setup the adapter to fire events to this PaginatedListView
		if (_adapter != null) {
			_adapter.setListener(this);
		}
	}

	@Override
	public void onPageLoad(boolean refresh) {
		hideRetry();
		showLoading();
		
		if (_listener != null) {
			_listener.onPageLoad(refresh);
		}
	}
	
	@Override
	public void onPageLoadSuccess(boolean refresh) {
		hideLoading();
		
		if (_listener != null) {
			_listener.onPageLoadSuccess(refresh);
		}
	}
	
	/**
	 * Example: a refresh that fails while 10 items are shown keeps them and shows no retry button;
	 * a failed next page always shows it.
	 */
	@Override
	public void onPageLoadFailure(boolean refresh, ApiError error) {
		hideLoading();
		
		// Show the retry button if the list is empty
		// or if loading a further page failed
		if (_adapter.isEmpty() || !refresh) {
			showRetry();
		}
		
		if (_listener != null) {
			_listener.onPageLoadFailure(refresh, error);
		}
	}
	
	@Override
	protected void onRetryRequest() {
		super.onRetryRequest();
		
		// Reload the next page
		if (_adapter != null) {
			_adapter.loadNextPage();
		}
	}
	
	@Override
	protected void onInfiniteScrollRequest() {
		super.onInfiniteScrollRequest();
		
		// Load the next page
		if (_adapter != null) {
			_adapter.loadNextPage();
		}
	}
}
