/*
 * Checks that a two-finger gesture on EnhancedDrawerLayout does not hand a disallow-intercept
 * request from an earlier gesture up to its parent. A FrameLayout parent records every
 * requestDisallowInterceptTouchEvent call it receives. After the down event the record is cleared;
 * then a second pointer goes down, and the record must stay empty.
 */
package com.telmezo.lib.drawer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.telmezo.custom.TelmezoTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EnhancedDrawerLayoutTest extends TelmezoTestCase {

	@Test
	public void aChildsEarlierRequestDoesNotBlockTheParentInALaterTwoFingerSwipe() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Boolean> requests = new ArrayList<Boolean>();
		// Records each request so the test can see whether the drawer forwards one upward; the
		// super call keeps the normal propagation.
		FrameLayout pager = new FrameLayout(activity) {
			@Override
			public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
				requests.add(disallowIntercept);
				super.requestDisallowInterceptTouchEvent(disallowIntercept);
			}
		};
		EnhancedDrawerLayout drawer = new EnhancedDrawerLayout(activity, Robolectric.buildAttributeSet().build());
		pager.addView(drawer);
		activity.setContentView(pager);

		// A child blocked interception during an earlier gesture
		drawer.requestDisallowInterceptTouchEvent(true);
		long down = SystemClock.uptimeMillis();
		drawer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Clearing after the down keeps only what the second finger causes, since requests sent up
		// by the down itself are not what is checked.
		requests.clear();

		// A second finger comes down in the new gesture
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 + 50 * i;
			coords[i].y = 10;
		}
		// The action is ACTION_POINTER_DOWN with pointer index 1 shifted into it: the pointer with
		// id 1, at x 60, joins the one at x 10, 10 ms after the down.
		drawer.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
			2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));

		assertEquals(Arrays.asList(), requests);
	}
}
