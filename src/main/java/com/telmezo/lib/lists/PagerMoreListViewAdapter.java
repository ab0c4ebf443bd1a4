package com.telmezo.lib.lists;

import com.telmezo.lib.api.ApiCallback;
import com.telmezo.lib.api.ApiCallbackBase;
import com.telmezo.lib.api.ApiCallbackMainThread;
import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.resources.PaginatedItem;

import java.util.Comparator;
import java.util.List;

/**
 * Cursor paging. Each request passes the paginated id of the last item received, and a null cursor
 * means the first page.
 */
public abstract class PagerMoreListViewAdapter<T extends PaginatedItem> extends ListViewAdapter<T> implements PaginatedListViewAdapter<T> {

	private static final String STATE_KEY_LAST_ID = PagerMoreListViewAdapter.class.getCanonicalName() + ":lastId";
	private static final String STATE_KEY_ENDED = PagerMoreListViewAdapter.class.getCanonicalName() + ":ended";
	private static final String STATE_KEY_LIMIT = PagerMoreListViewAdapter.class.getCanonicalName() + ":limit";
	
	private String _lastId;
	private boolean _ended;
	private int _limit;
	private boolean _loading;
	private int _loadGeneration;
	private PaginatedListViewAdapterListener _listener;
	
	public PagerMoreListViewAdapter() {
		// With limit 0, the end is detected only when a page comes back empty.
		this(0);
	}
	
	public PagerMoreListViewAdapter(int limit) {
		this(limit, null);
	}
	
	public PagerMoreListViewAdapter(int limit, Comparator<T> comparator) {
		super(comparator);
		
		_lastId = null;
		_ended = false;
		_limit = limit;
		_loading = false;
		_listener = null;
	}
	
	@Override
	public void clear() {
		super.clear();
		_lastId = null;
		_ended = false;
		// A page asked for before the clear is dropped when it comes
		_loadGeneration++;
		_loading = false;
	}
	
	public void setListener(PaginatedListViewAdapterListener listener) {
		_listener = listener;
	}
	
	/**
	 * Only while no cursor exists. If the first page came back empty, _ended makes this return
	 * false.
	 */
	public boolean loadFirstPage() {
		return _lastId == null ? loadNextPage() : false;
	}
	
	public boolean loadNextPage() {
		if (_ended) {
			return false;
		}
		
		return _loadPage(_lastId, _limit, false);
	}
	
	public void release() {}

	private boolean _loadPage(final String lastId, final int limit, final boolean refresh) {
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
		_loadPageData(lastId, limit, new ApiCallbackMainThread<List<T>>(new ApiCallbackBase<List<T>>() {
			@Override
			public void onSuccess(List<T> items) {
				if (generation != _loadGeneration) {
					return;
				}
				
				// Refresh? Clear before storing the new paging state
				if (refresh) {
					// clear() resets the cursor and the ended flag, so they must be assigned after
					// it.
					clear();
				}
				
				_loading = false;
				// A null or empty page keeps the previous cursor.
				_lastId = items != null && items.size() > 0 ? items.get(items.size() - 1).getPaginatedId() : _lastId;
				// Example: with limit 20, 12 items returned ends paging; 20 items returned asks
				// for another page.
				_ended = (items == null || items.size() == 0 || (limit > 0 && items.size() < limit));
				
				// Update the adapter data
				add(items);
				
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

	protected abstract void _loadPageData(String lastId, int limit, ApiCallback<List<T>> callback);
}
