/*
 * Drives the default fold motion on the five-page example by touch, and records each animation
 * callback as its event name plus the two pages' positions. A long enough left drag turns to page
 * 1, a short one springs back, and a right drag from page 0 wraps to page 4.
 */
package com.dalsavex.gama.pageflip;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.dalsavex.gama.example.PageFlipExampleActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The fold motion, PageFlip's default, turning pages by touch. */
@RunWith(RobolectricTestRunner.class)
public class FoldMotionTest {
	private PageFlip _pageFlip;
	/**
	 * Each entry looks like "start 0 1", the event followed by the positions of the current and
	 * next views. A fresh list is made for each test.
	 */
	private final List<String> _heard = new ArrayList<>();
	private float _width;

	@Before
	public void startActivity() {
		_pageFlip = Robolectric.buildActivity(PageFlipExampleActivity.class).setup().get().getPageFlip();
		// The neighbours on both sides must be attached before a drag can pick either of them as
		// the next page.
		Finger.waitUntil(() -> _pageFlip.getViewByPosition(4) != null && _pageFlip.getViewByPosition(1) != null);
		_pageFlip.setPageFlipAnimationListener(new PageFlip.PageFlipAnimationListener() {
			@Override
			public void onAnimationStart(View currentView, View nextView) {
				hear("start", currentView, nextView);
			}

			@Override
			public void onAnimationEnd(View currentView, View nextView) {
				hear("end", currentView, nextView);
			}
		});
		// The width is read after setup, once layout has given the PageFlip its size.
		_width = _pageFlip.getWidth();
	}

	private void hear(String what, View currentView, View nextView) {
		_heard.add(what + " " + _pageFlip.getPositionByView(currentView) + " " + _pageFlip.getPositionByView(nextView));
	}

	@Test
	public void dragLeftPastAQuarterTurnsToTheNextPage() {
		// The drag covers 0.4 of the width leftwards and holds for 100 ms before lifting.
		Finger.flip(_pageFlip, 100, _width * 0.9f, _width * 0.5f);
		assertEquals(1, _pageFlip.getSelectedPosition());
		assertEquals(View.VISIBLE, _pageFlip.getViewByPosition(1).getVisibility());
		assertEquals(Arrays.asList("start 0 1", "end 0 1"), _heard);
	}

	@Test
	public void shorterDragSpringsBack() {
		// Covering only 0.15 of the width, the animation still starts toward page 1 but ends
		// reporting page 0 as next, meaning it sprang back.
		Finger.flip(_pageFlip, 200, _width * 0.9f, _width * 0.75f);
		assertEquals(0, _pageFlip.getSelectedPosition());
		assertEquals(View.VISIBLE, _pageFlip.getViewByPosition(0).getVisibility());
		assertEquals(Arrays.asList("start 0 1", "end 0 0"), _heard);
	}

	@Test
	public void dragRightFromTheFirstPageTurnsToTheLast() {
		// A rightward drag from page 0 picks the page before it, which wraps round to the last
		// position, 4.
		Finger.flip(_pageFlip, 100, _width * 0.1f, _width * 0.6f);
		assertEquals(4, _pageFlip.getSelectedPosition());
		assertEquals(Arrays.asList("start 0 4", "end 0 4"), _heard);
	}
}
