package com.telmezo.lib.lists;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telmezo.lib.R;

/**
 * ListView with optional loading and retry footers taken from XML attributes. It also reports when
 * scrolling nears the end of the list.
 */
public class EnhancedListView extends ListView {

	// Loading view support
	private int _loadingViewId;
	private View _loadingView;
	private boolean _loadingVisible;
	
	// Retry view support
	private int _retryViewId;
	private View _retryView;
	private boolean _retryVisible;
	
	// Store original emptyView while loading is shown
	private View _emptyView;
	
	// InfiniteScrollSupport
	private OnScrollListener _infiniteScrollListener;
	private OnScrollListener _userScrollListener;
	
	// Listener notified of retry and infinite scroll requests
	private EnhancedListViewListener _listener;
	
	
	public EnhancedListView(Context context, AttributeSet attributes) {
		super(context, attributes);
		
		_init(context, attributes);
	}
	
	public EnhancedListView(Context context, AttributeSet attributes, int defStyle) {
		super(context, attributes, defStyle);
		
		_init(context, attributes);
	}
	
	
	/**
	 * Footer views exist only once inflation finishes, so setAdapter must come after this. The
	 * combined listener is registered through super, so overriding setOnScrollListener cannot
	 * replace it.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Get the layout inflater
		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		// If specified, inflate the loading view
		if(_loadingViewId != 0) {
			// Inflated with this list for layout params but not attached. It is added as a footer
			// only when shown.
			_loadingView = inflater.inflate(_loadingViewId, this, false);
		}
		
		// If specified, inflate the retry view
		if(_retryViewId != 0) {
			_retryView = inflater.inflate(_retryViewId, this, false);
			
			// Set the click listener in order to retry itself
			_retryView.setOnClickListener(new RetryButtonListener());
		}
		
		// Create an internal infinite scroll listener
		_infiniteScrollListener = new InfiniteScrollListener();
		
		// Set the list listener, in order to invoke the infinite scroll listener
		super.setOnScrollListener(new CombinedScrollListener());
	}
	
	
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		// The listener is only stored. The combined listener forwards every event to it after the
		// infinite-scroll check.
		_userScrollListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Inject loading view at the end of the list before list adapter will create ghosts views.
		if(_loadingView != null) {
			// Footers added before super.setAdapter make ListView wrap the adapter for footers.
			// The later addFooterView calls in showLoading and showRetry rely on that wrapping.
			addFooterView(_loadingView, null, false);
		}
		
		// Inject retry view at the end of the list before list adapter will create ghosts views.
		if(_retryView != null) {
			addFooterView(_retryView, null, false);
		}
		
		super.setAdapter(adapter);
		
		// Remove support views from list view now adapter count is set, they will be
		// re-added when needed by method showLoading() and showRetry()
		if(_loadingView != null) {
			removeFooterView(_loadingView);
		}
		if(_retryView != null) {
			removeFooterView(_retryView);
		}
	}
	
	@Override
	public void setEmptyView(View emptyView) {
		// While loading is shown, the empty view is parked here and applied by hideLoading.
		if(_loadingVisible) {
			// Save internally the empty view. This way, when loading is hidden the original
			// empty view will be correctly shown
			_emptyView = emptyView;
		} else {
			super.setEmptyView(emptyView);
		}
	}
	
	
	public void setListener(EnhancedListViewListener listener) {
		_listener = listener;
	}
	
	public void showLoading() {
		// Does nothing if loading is already shown or no loading view was configured.
		if(!_loadingVisible && _loadingView != null) {
			// Hide the empty view
			if(this.getEmptyView() != null) {
				_emptyView = this.getEmptyView();
				_emptyView.setVisibility(View.GONE);
				
				// Runs before _loadingVisible is set, so the call reaches super and really clears
				// the empty view.
				setEmptyView(null);
			}
			
			_loadingVisible = true;
			_loadingView.setVisibility(View.VISIBLE);
			addFooterView(_loadingView, null, false);
		}
	}
	
	public void hideLoading() {
		if(_loadingVisible && _loadingView != null) {
			_loadingVisible = false;
			_loadingView.setVisibility(View.GONE);
			removeFooterView(_loadingView);
			
			if(_emptyView != null) {
				// _loadingVisible is already false, so this call goes to super.
				setEmptyView(_emptyView);
				_emptyView = null;
			}
		}
	}
	
	public void showRetry() {
		if(!_retryVisible && _retryView != null) {
			_retryVisible = true;
			addFooterView(_retryView);
		}
	}
	
	public void hideRetry() {
		if(_retryVisible && _retryView != null) {
			_retryVisible = false;
			removeFooterView(_retryView);
		}
	}
	
	
	protected void onRetryRequest() {
		if(_listener != null) {
			_listener.onRetryRequest();
		}
	}
	
	protected void onInfiniteScrollRequest() {
		if(_listener != null) {
			_listener.onInfiniteScrollRequest();
		}
	}
	
	
	/**
	 * When an attribute is missing its id stays 0, and onFinishInflate then inflates no view for
	 * it.
	 */
	private void _init(Context context, AttributeSet attributes) {
		// Set default parameters
		_loadingVisible = false;
		_retryVisible = false;
		
		_loadingView = null;
		_retryView = null;
		
		_emptyView = null;
		
		_listener = null;
		
		// Fetch parameters from the passed attributes
		TypedArray typeArray = context.getTheme().obtainStyledAttributes(
			attributes, R.styleable.EnhancedListView, 0, 0);

		try {
			_loadingViewId = typeArray.getResourceId(R.styleable.EnhancedListView_loadingView, 0);
			_retryViewId = typeArray.getResourceId(R.styleable.EnhancedListView_retryView, 0);
		} finally {
			// Recycled even if reading an attribute throws.
			typeArray.recycle();
		}
	}
	
	
	/**
	 * Retry button internal listener. This listener is called when the
	 * retry button is clicked
	 */
	private class RetryButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onRetryRequest();
		}
	}
	
	
	/**
	 * Infinite scroll internal listener. This listener is called when the
	 * list is scrolled to check if the scroll is inside the "infinite scroll" area.
	 * If inside this area, the listener will invoke the list
	 */
	private class InfiniteScrollListener implements OnScrollListener {
		
		// To know if we're inside the infinite scroll area
		private boolean _insideArea;
		
		public InfiniteScrollListener() {
			_insideArea = false;
		}
		
		@Override 
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Do nothing...
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Fires once when the list comes within 3 items of its end, and re-arms after
			// scrolling back out. Example: 20 items, first visible 14, 4 visible leaves 2 hidden,
			// which triggers a request.
			int visibleThreshold = 3;
			
			// Remove header/footer views from computation. firstVisibleItem counts the headers, so
			// they come off the visible count only: a footer, shown or not, is never a hidden item.
			totalItemCount -= getHeaderViewsCount() + getFooterViewsCount();
			visibleItemCount -= getHeaderViewsCount();
			int hiddenItems = totalItemCount - (firstVisibleItem + visibleItemCount);
			
			// An empty list never triggers a request.
			if(totalItemCount != 0 && hiddenItems <= visibleThreshold) {
				if(!_insideArea) {
					_insideArea = true;
					onInfiniteScrollRequest();
				}
			} else {
				if(_insideArea) {
					_insideArea = false;
				}
			}
		}
	}
	
	
	/**
	 * Combined scroll internal listener. This listener is directly registered
	 * into the list and it's responsible to call both internal infinite scroll
	 * listener and (if any) external user defined listener
	 */
	private class CombinedScrollListener implements OnScrollListener {
		
		@Override 
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The internal listener always runs before the user's listener.
			_infiniteScrollListener.onScrollStateChanged(view, scrollState);
			
			if(_userScrollListener != null) {
				_userScrollListener.onScrollStateChanged(view, scrollState);
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			_infiniteScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			
			if(_userScrollListener != null) {
				_userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}
	}
}
