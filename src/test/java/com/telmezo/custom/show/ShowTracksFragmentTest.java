package com.telmezo.custom.show;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telmezo.custom.LauncherActivity;
import com.telmezo.custom.MainActivity;
import com.telmezo.custom.TelmezoTestCase;
import com.telmezo.custom.prod.app_30397.R;
import com.telmezo.lib.api.resources.Episode;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The Tracks tab of the show screen (with the tab buttons and the pager) and its paging rules.
 */
public class ShowTracksFragmentTest extends TelmezoTestCase {

	@Test
	public void listsTheFirstPageAndTheTabButtonsFollowThePager() throws Exception {
		MainActivity main = startApp();
		ListView list = (ListView) main.findViewById(R.id.show_tracks_list);
		ToggleButton tracksTab = (ToggleButton) main.findViewById(R.id.show_tab_tracks);
		ToggleButton infoTab = (ToggleButton) main.findViewById(R.id.show_tab_info);
		ViewPager pager = (ViewPager) main.findViewById(R.id.show_pager);

		// rows counts adapter items, not child views, so 25 is the whole first page even though
		// only some rows are on screen.
		assertEquals(25, rows(list));
		// The live episode shows LIVE where the others show a date and a duration, so its row has
		// four texts instead of five.
		assertEquals(asList("#40 Live from the studio", "LIVE", "520", "1"), shownTexts(list.getChildAt(0)));
		assertEquals(asList("#39 The big quiz night", "2/26/15", "39:43", "483", "2"), shownTexts(list.getChildAt(1)));
		// The label carries the show's total of 40, not the 25 episodes loaded so far.
		assertEquals("Tracks (40)", tracksTab.getText().toString());
		assertTrue(tracksTab.isChecked());

		infoTab.performClick();
		// A second click on the already checked tab must leave it checked instead of toggling it
		// off.
		infoTab.performClick();
		idle();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(infoTab.isChecked());
		assertFalse(tracksTab.isChecked());

		// A left-to-right drag over 80% of the width swipes back to page 0. The tab buttons must
		// follow the pager as they follow clicks.
		drag(pager, pager.getWidth() * 0.1f, 100, pager.getWidth() * 0.9f, 100);
		assertEquals(0, pager.getCurrentItem());
		assertTrue(tracksTab.isChecked());
		assertFalse(infoTab.isChecked());
		assertEquals("Tracks (40)", tracksTab.getText().toString());

		// The reverse drag, from 90% to 10% of the width, moves forward to the Info page.
		drag(pager, pager.getWidth() * 0.9f, 100, pager.getWidth() * 0.1f, 100);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(infoTab.isChecked());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageUntilTheLastOne() throws Exception {
		MainActivity main = startApp();
		final ListView list = (ListView) main.findViewById(R.id.show_tracks_list);

		scrollToEnd(list);
		waitFor("page 2", () -> rows(list) == 40);
		assertEquals(1001, ((Episode) list.getItemAtPosition(39)).getEpisodeId());
		// No footer after page 2 means the list knows page 2 is the last one and stops adding the
		// loading row.
		assertEquals(0, list.getFooterViewsCount());

		// A request past the last page would fail here and leave the retry footer and a notification.
		standIn("/_standin/fail", "path_prefix=/show/&status=500&count=1");
		scrollToEnd(list);
		// A request that must not happen cannot be waited for. Instead the looper is drained ten
		// times, 30 ms apart, to give a stray request time to fail.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(30);
			idle();
		}
		assertEquals(40, rows(list));
		assertEquals(0, list.getFooterViewsCount());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void pullToRefreshReloadsTheFirstPage() throws Exception {
		MainActivity main = startApp();
		final ListView list = (ListView) main.findViewById(R.id.show_tracks_list);
		final SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.show_tracks_list_refresh);
		scrollToEnd(list);
		waitFor("page 2", () -> rows(list) == 40);
		// Back to the top, because SwipeRefreshLayout only starts a refresh when its child cannot
		// scroll further up.
		list.setSelection(0);
		idle();

		pull(refresh);
		// Waits both for the reset to 25 rows and for the spinner to stop, so the refresh is seen
		// as finished.
		waitFor("page 1 again", () -> rows(list) == 25 && !refresh.isRefreshing());
		assertEquals(1040, ((Episode) list.getItemAtPosition(0)).getEpisodeId());

		// The paging starts over: the end of the list loads page 2 again.
		scrollToEnd(list);
		waitFor("page 2 after the refresh", () -> rows(list) == 40);
	}

	@Test
	public void pullToRefreshWhileAPageLoadsStopsTheSpinnerAndKeepsTheLoad() throws Exception {
		MainActivity main = startApp();
		final ListView list = (ListView) main.findViewById(R.id.show_tracks_list);
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.show_tracks_list_refresh);
		// As its parameters read, this delays the next two requests under /show/ by 1.5 s each, so
		// page 2 is still loading when the pull happens.
		standIn("/_standin/slow", "path_prefix=/show/&delay_ms=1500&count=2");

		scrollToEnd(list);
		// This footer is the loading row, present while page 2 is in flight.
		assertEquals(1, list.getFooterViewsCount());
		list.setSelection(0);
		idle();
		pull(refresh);
		// A refresh during a page load is refused: the spinner stops at once.
		assertFalse(refresh.isRefreshing());

		waitFor("page 2", () -> rows(list) == 40);
		// Both pages are there in order: 1040 first, 1001 at position 39. The slow page-2 load was
		// appended and was not dropped by the pull.
		assertEquals(1040, ((Episode) list.getItemAtPosition(0)).getEpisodeId());
		assertEquals(1001, ((Episode) list.getItemAtPosition(39)).getEpisodeId());
	}

	@Test
	public void failingFirstLoadShowsTheErrorViewAndTapRetries() throws Exception {
		// Configured before the app opens, so the very first page request fails.
		standIn("/_standin/fail", "path_prefix=/show/&status=500&count=1");
		MainActivity main = openMain();
		final View error = main.findViewById(R.id.error_view);
		final ListView list = (ListView) main.findViewById(R.id.show_tracks_list);
		waitFor("the error view", () -> error.isShown());
		assertEquals(asList("Failure injected by the stand-in", "Tap to retry"), shownTexts(error));
		assertFalse(list.isShown());

		// The single injected failure has been used, so the retry from the error view loads page
		// 1.
		error.performClick();
		waitFor("the tracks", () -> rows(list) == 25);
		assertFalse(error.isShown());
		assertTrue(list.isShown());
	}

	@Test
	public void failingLaterPageKeepsTheRowsAndNotifies() throws Exception {
		MainActivity main = startApp();
		final ListView list = (ListView) main.findViewById(R.id.show_tracks_list);
		// Configured after page 1 loaded, so only the page-2 request fails.
		standIn("/_standin/fail", "path_prefix=/show/&status=500&count=1");

		scrollToEnd(list);
		waitFor("the notification", () -> ShadowToast.getLatestToast() != null);
		assertEquals("Unable to load more tracks: Failure injected by the stand-in", ShadowToast.getTextOfLatestToast());
		assertEquals(25, rows(list));
		assertFalse(main.findViewById(R.id.error_view).isShown());
		// The footer stays, now as the retry row instead of the loading row.
		assertEquals(1, list.getFooterViewsCount());

		// The retry footer asks again for the page that failed.
		scrollToEnd(list);
		// After the scroll, the last child view on screen is the footer.
		View retry = list.getChildAt(list.getChildCount() - 1);
		assertEquals("Tap to retry", ((TextView) retry).getText().toString());
		retry.performClick();
		waitFor("page 2", () -> rows(list) == 40);
		// The retried page is appended, and the footer goes away because page 2 is the last page.
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void emptyShowShowsTheEmptyViewThatPullsToRefresh() throws Exception {
		// The server's show has zero episodes.
		standIn("/_standin/show", "episodes=0");
		MainActivity main = openMain();
		final View empty = main.findViewById(R.id.show_tracks_empty_refresh);
		final ListView list = (ListView) main.findViewById(R.id.show_tracks_list);
		waitFor("the empty view", () -> empty.isShown());
		assertFalse(list.isShown());
		assertEquals(asList("This show has no tracks yet.\nPull down to refresh."), shownTexts(empty));
		// With no episodes, the tab label drops the count in parentheses.
		assertEquals("Tracks", ((TextView) main.findViewById(R.id.show_tab_tracks)).getText().toString());

		// Resets the server so the refresh gets the normal 40 episodes.
		standIn("/_standin/reset", "");
		// The empty view is itself a SwipeRefreshLayout, so pull works on it just as on the list's
		// layout.
		pull(empty);
		waitFor("the tracks", () -> rows(list) == 25 && list.isShown());
		assertFalse(empty.isShown());
		assertFalse(((SwipeRefreshLayout) empty).isRefreshing());
	}

	/**
	 * The launcher opens the main screen, which is returned as soon as it is created.
	 */
	private static MainActivity openMain() throws Exception {
		// setup() creates, starts and resumes the launcher. waitFor then polls until the launcher
		// starts the next activity.
		final Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		waitFor("the launcher to open the main screen", () -> shadowOf(launcher).peekNextStartedActivity() != null);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		// The launcher's own intent builds MainActivity, so whatever extras the launcher put in it
		// reach the main screen.
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	private static int rows(ListView list) {
		// Once a footer is added, ListView wraps the real adapter in a HeaderViewListAdapter.
		// Counting the wrapped adapter leaves the footer out.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void scrollToEnd(ListView list) {
		// getCount includes footers, so the last position can be the footer itself. Selecting it
		// brings the end into view, which triggers the next-page load.
		list.setSelection(list.getCount() - 1);
		idle();
	}

	/**
	 * Pulls the refresh layout down far enough to start a refresh. Robolectric runs the spinner's
	 * animation but never draws, so the View.onAnimationEnd that drawing calls at its end (and
	 * through which the layout calls its listener) is called here.
	 */
	private static void pull(View view) throws Exception {
		// Starts 10 px from the top and moves 400 dp down, converted to pixels with the display
		// density. The assertion below checks that this distance is enough to start a refresh.
		drag(view, view.getWidth() / 2f, 10, view.getWidth() / 2f, 10 + 400 * view.getResources().getDisplayMetrics().density);
		assertTrue(((SwipeRefreshLayout) view).isRefreshing());
		// View.onAnimationEnd is protected, so it is reached through reflection with
		// setAccessible.
		Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
		onAnimationEnd.setAccessible(true);
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			// The spinner child is matched by its class's simple name rather than by type.
			if (((ViewGroup) view).getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
				onAnimationEnd.invoke(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/**
	 * A finger moved over the view in ten steps, then the animations that follow.
	 */
	private static void drag(View view, float fromX, float fromY, float toX, float toY) {
		// All events share one downTime. The moves are 20 ms apart and the up comes at 220 ms, so
		// every run has the same speed. For example, from 10% to 90% of the width, step i puts the
		// finger at 10% + 8%·i.
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, toX, toY, 0));
		// Advances the main looper clock by one second so that settle and spinner animations
		// finish before the caller asserts.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}
}
