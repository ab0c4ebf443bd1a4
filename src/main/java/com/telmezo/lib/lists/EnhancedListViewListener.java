/*
 * Callbacks for retry-view clicks and scrolling near the list's end.
 */
package com.telmezo.lib.lists;

public interface EnhancedListViewListener {
	public void onRetryRequest();
	public void onInfiniteScrollRequest();
}
