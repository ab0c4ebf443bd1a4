/*
 * Checks that PagerMoreListViewAdapter drops the answer to a page request made before clear(), so
 * only the page asked for afterwards fills the list. The Pages subclass records every cursor and
 * callback passed to _loadPageData. This lets the test answer the requests itself, in the order it
 * chooses.
 */
package com.telmezo.lib.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.telmezo.custom.TelmezoTestCase;
import com.telmezo.lib.api.ApiCallback;
import com.telmezo.lib.api.resources.PaginatedItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PagerMoreListViewAdapterTest extends TelmezoTestCase {

	@Test
	public void aPageAskedForBeforeAClearIsDroppedAndTheFirstPageLoadsAgain() {
		Pages pages = new Pages();
		pages.loadFirstPage();
		pages.clear();
		// After clear, loadFirstPage must send a second request, returning true, while the first
		// one is still unanswered.
		assertTrue(pages.loadFirstPage());

		// The stale answer arrives first and must not reach the list; the count of 1 and the item
		// "new" below show it was dropped.
		pages.requests.get(0).onSuccess(Arrays.asList(new Item("old")));
		pages.requests.get(1).onSuccess(Arrays.asList(new Item("new")));
		// Idling the main looper applies any result posted there before the checks run.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, pages.getCount());
		assertEquals("new", ((Item) pages.getItem(0)).getPaginatedId());
		pages.loadNextPage();
		// The cursors are null for each of the two first-page requests, then "new", the id of the
		// last item kept, for the next page; "old" never becomes a cursor.
		assertEquals(Arrays.asList(null, null, "new"), pages.cursors);
	}

	private static class Item implements PaginatedItem {
		private final String _id;

		Item(String id) {
			_id = id;
		}

		@Override
		public String getPaginatedId() {
			return _id;
		}
	}

	/**
	 * A caller's adapter whose page requests are answered by the test.
	 */
	private static class Pages extends PagerMoreListViewAdapter<Item> {
		/**
		 * Callbacks in request order, answered by index from the test.
		 */
		final List<ApiCallback<List<Item>>> requests = new ArrayList<ApiCallback<List<Item>>>();
		final List<String> cursors = new ArrayList<String>();

		@Override
		protected void _loadPageData(String lastId, int limit, ApiCallback<List<Item>> callback) {
			cursors.add(lastId);
			requests.add(callback);
		}

		@Override
		protected int _getResource(Item item) {
			return android.R.layout.simple_list_item_1;
		}

		@Override
		protected void _hydrateView(Item item, View view) {
		}

		@Override
		protected long _getItemId(Item item) {
			return 0;
		}
	}
}
