package com.dalsavex.gama.pageflip;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.dalsavex.gama.example.PageFlipExampleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The page-curl motion turning pages by touch. */
@RunWith(RobolectricTestRunner.class)
public class PageTurnMotionTest {
	private PageFlip _pageFlip;
	private float _width;

	@Before
	public void startActivity() {
		_pageFlip = Robolectric.buildActivity(PageFlipExampleActivity.class).setup().get().getPageFlip();
		Finger.waitUntil(() -> _pageFlip.getViewByPosition(1) != null);
		_pageFlip.setMotion(PageFlip.PAGETURN_MOTION);
		_width = _pageFlip.getWidth();
	}

	@Test
	public void dragLeftTurnsToTheNextPage() {
		Finger.flip(_pageFlip, 0, _width * 0.9f, _width * 0.4f);
		assertEquals(1, _pageFlip.getSelectedPosition());
		assertEquals(View.VISIBLE, _pageFlip.getViewByPosition(1).getVisibility());
	}

	@Test
	public void dragEndingBackWhereItStartedLeavesThePage() {
		Finger.flip(_pageFlip, 0, _width * 0.8f, _width * 0.4f, _width * 0.9f);
		assertEquals(0, _pageFlip.getSelectedPosition());
		assertEquals(View.VISIBLE, _pageFlip.getViewByPosition(0).getVisibility());
	}
}
