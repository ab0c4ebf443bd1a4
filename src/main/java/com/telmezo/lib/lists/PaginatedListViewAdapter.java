/*
 * Minimal contract PaginatedListView needs: listener wiring, emptiness, next-page loading.
 */
package com.telmezo.lib.lists;

public interface PaginatedListViewAdapter<T> {

	void setListener(PaginatedListViewAdapterListener listener);
	boolean isEmpty();
	boolean loadNextPage();
}
