/*
 * Covers PageFlip behaviour shared by the motions: which pages stay attached around the current
 * one, where a smaller page sits, which motion codes setMotion accepts, and how long the release
 * animation runs. Each test builds the example activity and then adjusts the control.
 */
package com.dalsavex.gama.pageflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalsavex.gama.example.PageFlipExampleActivity;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What PageFlip does beyond the motions: the page window, the motion choice, the flick duration. */
@RunWith(RobolectricTestRunner.class)
public class PageFlipTest {
	private PageFlip _pageFlip;
	private float _width;

	@Before
	public void startActivity() {
		_pageFlip = Robolectric.buildActivity(PageFlipExampleActivity.class).setup().get().getPageFlip();
		_width = _pageFlip.getWidth();
	}

	/**
	 * Probes every adapter position, so the result is the sorted set of positions that currently
	 * have a view attached.
	 */
	private Set<Integer> attachedPages() {
		Set<Integer> pages = new TreeSet<>();
		for (int position = 0; position < _pageFlip.getAdapter().getCount(); position++) {
			if (_pageFlip.getViewByPosition(position) != null) {
				pages.add(position);
			}
		}
		return pages;
	}

	/**
	 * Builds the five positions current-2 to current+2, wrapped over a 10-page adapter. Adding 10
	 * keeps the left side of % non-negative. For example, current 0 gives {8, 9, 0, 1, 2}, and
	 * current 9 gives {7, 8, 9, 0, 1}.
	 */
	private void assertWindowAround(int current) {
		Set<Integer> window = new TreeSet<>();
		for (int offset = -2; offset <= 2; offset++) {
			window.add((current + offset + 10) % 10);
		}
		// Attaching and detaching happen over frames after a flip, so the test waits for the set
		// to match exactly before checking visibility.
		Finger.waitUntil(() -> attachedPages().equals(window));
		assertEquals(current, _pageFlip.getSelectedPosition());
		for (int page : window) {
			// Only the current page may be visible, and the other four are attached but INVISIBLE.
			assertEquals(page == current ? View.VISIBLE : View.INVISIBLE, _pageFlip.getViewByPosition(page).getVisibility());
		}
	}

	@Test
	public void pageWindowFollowsTheCurrentPageAcrossTheWrap() {
		// The hard-coded modulus of 10 in assertWindowAround matches this adapter's count.
		_pageFlip.setAdapter(new PageFlipExampleActivity.NumberedPageAdapter(10));
		_pageFlip.setMotion(PageFlip.FLING_MOTION);
		assertWindowAround(0);
		// Ten forward flips end back on page 0, so the last turn crosses the wrap from 9 to 0.
		for (int turn = 1; turn <= 10; turn++) {
			Finger.flip(_pageFlip, 0, _width * 0.8f, _width * 0.3f);
			assertWindowAround(turn % 10);
		}
		// Rightward drags from 0.2 to 0.7 of the width go backwards, first wrapping from 0 to 9,
		// then to 8.
		for (int page : new int[] {9, 8}) {
			Finger.flip(_pageFlip, 0, _width * 0.2f, _width * 0.7f);
			assertWindowAround(page);
		}
	}

	@Test
	public void pagesAreCentredAcrossTheTop() {
		// Gives every page a fixed 100 by 50 size in place of filling the parent.
		_pageFlip.setAdapter(new PageFlipExampleActivity.NumberedPageAdapter(3) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View page = super.getView(position, convertView, parent);
				page.setLayoutParams(new FrameLayout.LayoutParams(100, 50));
				return page;
			}
		});
		// The new adapter's views attach and lay out over frames, so the test waits until page 0
		// is actually 100 wide.
		Finger.waitUntil(() -> _pageFlip.getViewByPosition(0) != null && _pageFlip.getViewByPosition(0).getWidth() == 100);
		View page = _pageFlip.getViewByPosition(0);
		// The page is expected to be centred horizontally. For a 480-wide PageFlip, that is a left
		// edge of (480 - 100) / 2 = 190.
		assertEquals(((int) _width - 100) / 2, page.getLeft());
		assertEquals(0, page.getTop());
	}

	@Test
	public void setMotionChoosesKnownMotionsOnly() {
		assertEquals(PageFlip.FOLD_MOTION, _pageFlip.getMotion());
		for (int motion : new int[] {PageFlip.FLING_MOTION, PageFlip.PAGETURN_MOTION, PageFlip.FOLD_MOTION}) {
			assertTrue(_pageFlip.setMotion(motion));
			assertEquals(motion, _pageFlip.getMotion());
		}
		// This sets a known motion first, so the next assert can show that a rejected code leaves
		// it unchanged.
		_pageFlip.setMotion(PageFlip.PAGETURN_MOTION);
		assertFalse(_pageFlip.setMotion(7));
		assertEquals(PageFlip.PAGETURN_MOTION, _pageFlip.getMotion());
	}

	@Test
	public void flickDurationTimesTheReleaseAnimation() {
		Finger.waitUntil(() -> _pageFlip.getViewByPosition(1) != null);
		_pageFlip.setFlickAnimationDuration(1000);
		// A one-element array lets the listener, a nested class, record the time.
		long[] endedAt = new long[1];
		_pageFlip.setPageFlipAnimationListener(new PageFlip.PageFlipAnimationListener() {
			@Override
			public void onAnimationStart(View currentView, View nextView) {
			}

			@Override
			public void onAnimationEnd(View currentView, View nextView) {
				endedAt[0] = SystemClock.uptimeMillis();
			}
		});
		// Uses drag rather than flip so the release time is read at once, before any waiting.
		Finger.drag(_pageFlip, 0, _width * 0.9f, _width * 0.4f);
		long releasedAt = SystemClock.uptimeMillis();
		Finger.waitUntil(() -> endedAt[0] != 0);
		long took = endedAt[0] - releasedAt;
		// Lifting dispatches the up event and then advances the clock one 16 ms frame before
		// releasedAt is read. The animation can therefore start up to 16 ms before it, which
		// explains the lower bound. The upper bound allows for frames taken to notice the end.
		assertTrue("took " + took, took >= 1000 - 16 && took <= 1500);
		assertEquals(1, _pageFlip.getSelectedPosition());
	}
}
