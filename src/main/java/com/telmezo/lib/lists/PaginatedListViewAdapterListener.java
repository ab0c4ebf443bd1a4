package com.telmezo.lib.lists;

import com.telmezo.lib.api.ApiError;

/**
 * Page events a PaginatedListViewAdapter fires to its list. refresh is true for a reload of the
 * first page and false for a further page (the first load included).
 */
public interface PaginatedListViewAdapterListener {
	public void onPageLoad(boolean refresh);
	public void onPageLoadSuccess(boolean refresh);
	public void onPageLoadFailure(boolean refresh, ApiError error);
}
