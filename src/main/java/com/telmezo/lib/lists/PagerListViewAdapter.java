package com.telmezo.lib.lists;

import com.telmezo.lib.api.ApiCallback;
import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiCallbackMainThread;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiPager;

import java.util.Comparator;

/**
 * Page-number paging. Pages start at 1, and _currPage 0 means nothing has been loaded yet.
 */
public abstract class PagerListViewAdapter<T> extends ListViewAdapter<T> implements PaginatedListViewAdapter<T> {

	private static final String STATE_KEY_CURR_PAGE = PagerListViewAdapter.class.getCanonicalName() + ":currPage";
	private static final String STATE_KEY_LAST_PAGE = PagerListViewAdapter.class.getCanonicalName() + ":lastPage";
	
	private int _currPage;
	private int _lastPage;
	private boolean _loading;
	private int _loadGeneration;
	private PaginatedListViewAdapterListener _listener;
	
	public PagerListViewAdapter(Comparator<T> comparator) {
		super(comparator);
		
		_currPage = 0;
		_lastPage = 0;
		_loading = false;
		_listener = null;
	}
	
	public PagerListViewAdapter() {
		this(null);
	}
	
	public void setListener(PaginatedListViewAdapterListener listener) {
		_listener = listener;
	}
	
	public boolean loadFirstPage() {
		return _currPage == 0 ? loadNextPage() : false;
	}
	
	@Override
	public void clear() {
		_currPage = 0;
		_lastPage = 0;
		super.clear();
		// A page asked for before the clear is dropped when it comes
		_loadGeneration++;
		_loading = false;
	}
	
	public boolean loadNextPage() {
		// Stops once the last page reported by the server is loaded. While _currPage is 0 the
		// first page is always allowed.
		if (_currPage > 0 && _currPage >= _lastPage) {
			return false;
		}
		
		return _loadPage(_currPage + 1, false);
	}
	
	/**
	 * Reloads page 1. Existing rows stay until the response arrives. Returns false if another load
	 * is in flight.
	 */
	public boolean refresh() {
		return _loadPage(1, true);
	}

	private boolean _loadPage(final int page, final boolean refresh) {
		// Avoid to load more than 1 page at the same time
		if (_loading) {
			return false;
		}
		
		// Mark it as loading
		_loading = true;
		final int generation = _loadGeneration;
		
		// Notify this page is loading
		if (_listener != null) {
			_listener.onPageLoad(refresh);
		}
		
		// Fetch data from the web-service
		_loadPageData(page, new ApiCallbackMainThread<ApiPager<T>>(new ApiCallbackBase<ApiPager<T>>() {
			@Override
			public void onSuccess(ApiPager<T> pager) {
				if (generation != _loadGeneration) {
					return;
				}
				
				// Refresh? Clear before storing the new paging state
				if (refresh) {
					// clear() resets the page counters, so the new values must be assigned after
					// it.
					clear();
				}
				
				_currPage = pager.getCurrentPage();
				_lastPage = pager.getLastPage();
				_loading = false;
				
				// Update the adapter data
				add(pager.getResults());
				
				// Notify the listener
				if (_listener != null) {
					_listener.onPageLoadSuccess(refresh);
				}
			}
			
			@Override
			public void onFailure(ApiError error) {
				if (generation != _loadGeneration) {
					return;
				}
				
				_loading = false;
				
				// Notify the listener
				if (_listener != null) {
					_listener.onPageLoadFailure(refresh, error);
				}
			}
			
			@Override
			public void onAbort() {
				if (generation != _loadGeneration) {
					return;
				}
				
				_loading = false;
				
				// Reported as a failure with no error, so the loading indicators stop
				if (_listener != null) {
					_listener.onPageLoadFailure(refresh, null);
				}
			}
		}));
		
		return true;
	}

	protected abstract void _loadPageData(int page, ApiCallback<ApiPager<T>> callback);
}
