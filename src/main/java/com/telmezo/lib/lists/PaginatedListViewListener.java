/*
 * Page-loading events that PaginatedListView passes on to its owner: start, success, failure.
 */
package com.telmezo.lib.lists;

import com.telmezo.lib.api.ApiError;

public interface PaginatedListViewListener {
	public void onPageLoad(boolean refresh);
	public void onPageLoadSuccess(boolean refresh);
	public void onPageLoadFailure(boolean refresh, ApiError error);
}
