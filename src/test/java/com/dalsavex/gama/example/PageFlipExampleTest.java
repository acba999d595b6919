/*
 * Checks the example screen end to end under Robolectric. After setup it waits for pages to load,
 * then checks which page is shown and how its wrapped neighbours are laid out. It also checks that
 * a fling drag, replayed by Finger, turns to page 1.
 */
package com.dalsavex.gama.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dalsavex.gama.pageflip.Finger;
import com.dalsavex.gama.pageflip.PageFlip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageFlipExampleTest {
	private PageFlip _pageFlip;

	@Before
	public void startActivity() {
		// setup() takes the activity through create, start and resume, so the PageFlip has been
		// measured by the time it is returned.
		_pageFlip = Robolectric.buildActivity(PageFlipExampleActivity.class).setup().get().getPageFlip();
		// Pages attach over several looper frames, so the test waits for both neighbours. With 5
		// pages, page 1 follows page 0, and page 4 comes before it by wrapping.
		Finger.waitUntil(() -> _pageFlip.getViewByPosition(1) != null && _pageFlip.getViewByPosition(4) != null);
	}

	@Test
	public void showsPageZeroWithItsNeighboursLoadedAndHidden() {
		assertEquals(0, _pageFlip.getSelectedPosition());
		View shown = _pageFlip.getViewByPosition(0);
		assertEquals("0", ((TextView) shown).getText().toString());
		assertEquals(View.VISIBLE, shown.getVisibility());
		// A positive width shows that the shown page has been laid out, not just attached.
		assertTrue(shown.getWidth() > 0);
		assertEquals(0, _pageFlip.getPositionByView(shown));
		for (int position : new int[] {1, 4}) {
			assertNotNull(_pageFlip.getViewByPosition(position));
			assertEquals(View.INVISIBLE, _pageFlip.getViewByPosition(position).getVisibility());
		}
	}

	@Test
	public void flingMotionTurnsToTheNextPage() {
		// The motion is switched before the drag, because the default motion is fold.
		assertTrue(_pageFlip.setMotion(PageFlip.FLING_MOTION));
		float width = _pageFlip.getWidth();
		// This is a leftward drag of half the width with no hold. Finger.flip returns only after
		// the GL view is hidden, so the new selection is settled when the asserts run.
		Finger.flip(_pageFlip, 0, width * 0.8f, width * 0.3f);
		assertEquals(1, _pageFlip.getSelectedPosition());
		assertEquals(View.VISIBLE, _pageFlip.getViewByPosition(1).getVisibility());
		assertEquals(View.INVISIBLE, _pageFlip.getViewByPosition(0).getVisibility());
	}
}
