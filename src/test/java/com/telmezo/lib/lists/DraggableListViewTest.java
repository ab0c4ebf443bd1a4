package com.telmezo.lib.lists;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telmezo.custom.TelmezoTestCase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Drag to reorder (long press, then move) and swipe to dismiss, as a user does on a list of rows.
 */
public class DraggableListViewTest extends TelmezoTestCase {

	private static final List<String> NAMES = Arrays.asList("one", "two", "three", "four");

	@Test
	public void dragReordersRowsAndSwipeDismissesOne() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DraggableListView list = new DraggableListView(activity, Robolectric.buildAttributeSet().build());
		Rows rows = new Rows();
		rows.add(NAMES);
		list.setAdapter(rows);
		list.setDraggable(true);
		list.setDismissable(true);
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();

		// Long press "one", drag it below "two", let go
		dragBelowTheNextRow(activity, list, list.getChildAt(0));

		assertEquals(Arrays.asList("two", "one", "three", "four"), shownTexts(list));

		// Swipe "three" more than half the width to the right
		swipeAway(activity, list, list.getChildAt(2));

		assertEquals(Arrays.asList("two", "one", "three (dismissed)", "four"), shownTexts(list));
	}

	@Test
	public void withAHeaderRowsMoveAndGoByTheirOwnPlaceAndASwipeIsNoClick() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DraggableListView list = new DraggableListView(activity, Robolectric.buildAttributeSet().build());
		TextView header = new TextView(activity);
		header.setText("header");
		list.addHeaderView(header);
		Rows rows = new Rows();
		rows.add(NAMES);
		list.setAdapter(rows);
		list.setDraggable(true);
		list.setDismissable(true);
		List<Object> clicked = new ArrayList<Object>();
		list.setOnItemClickListener((parent, view, position, id) -> clicked.add(parent.getItemAtPosition(position)));
		list.setOnItemLongClickListener((parent, view, position, id) -> {
			clicked.add("long " + parent.getItemAtPosition(position));
			// Not consumed, so a long press still starts a drag
			return false;
		});
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();

		// Long press "one", drag it below "two", let go
		dragBelowTheNextRow(activity, list, list.getChildAt(1));
		assertEquals(Arrays.asList("header", "two", "one", "three", "four"), shownTexts(list));
		clicked.clear();

		// Slowly a quarter of the width to the right, then let go: the row comes back, and is
		// neither clicked nor long clicked
		View third = list.getChildAt(3);
		int y = third.getTop() + third.getHeight() / 2;
		long down = touch(activity, list, MotionEvent.ACTION_DOWN, 0, 10, y);
		touch(activity, list, MotionEvent.ACTION_MOVE, down, 40, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(activity, list, MotionEvent.ACTION_MOVE, down, 10 + list.getWidth() / 4, y);
		touch(activity, list, MotionEvent.ACTION_UP, down, 10 + list.getWidth() / 4, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList(), clicked);

		// More than half the width dismisses it
		swipeAway(activity, list, third);
		assertEquals(Arrays.asList("header", "two", "one", "three (dismissed)", "four"), shownTexts(list));
	}

	private static void dragBelowTheNextRow(Activity activity, View list, View row) {
		int x = row.getWidth() / 2;
		int y = row.getTop() + row.getHeight() / 2;
		long down = touch(activity, list, MotionEvent.ACTION_DOWN, 0, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(activity, list, MotionEvent.ACTION_MOVE, down, x, y + row.getHeight() / 2);
		touch(activity, list, MotionEvent.ACTION_MOVE, down, x, y + row.getHeight() + 5);
		touch(activity, list, MotionEvent.ACTION_UP, down, x, y + row.getHeight() + 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Swipes the row three quarters of the list's width to the right.
	 */
	private static void swipeAway(Activity activity, View list, View row) {
		int y = row.getTop() + row.getHeight() / 2;
		long down = touch(activity, list, MotionEvent.ACTION_DOWN, 0, 10, y);
		touch(activity, list, MotionEvent.ACTION_MOVE, down, 40, y);
		touch(activity, list, MotionEvent.ACTION_MOVE, down, 10 + list.getWidth() * 3 / 4, y);
		touch(activity, list, MotionEvent.ACTION_UP, down, 10 + list.getWidth() * 3 / 4, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sends a touch at the list's (x, y) through the window, as the screen does; returns the down
	 * time of the gesture.
	 */
	private static long touch(Activity activity, View list, int action, long downTime, int x, int y) {
		int[] location = new int[2];
		list.getLocationInWindow(location);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(action == MotionEvent.ACTION_DOWN ? now : downTime, now, action, location[0] + x, location[1] + y, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return action == MotionEvent.ACTION_DOWN ? now : downTime;
	}

	/**
	 * A caller's adapter: one text row per name, marked when dismissed.
	 */
	private static class Rows extends ListViewAdapter<String> {

		@Override
		protected int _getResource(String item) {
			return android.R.layout.simple_list_item_1;
		}

		@Override
		protected void _hydrateView(String item, View view) {
			((TextView) view).setText(isDismissed(item) ? item + " (dismissed)" : item);
		}

		@Override
		protected long _getItemId(String item) {
			return NAMES.indexOf(item);
		}

		/**
		 * From API 21 the list keeps the dragged row hidden by following its id.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
}
