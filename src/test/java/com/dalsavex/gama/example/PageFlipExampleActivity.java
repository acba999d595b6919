/*
 * Starts a screen whose only content is a PageFlip with five numbered pages, and exposes that
 * PageFlip so the Robolectric tests in this document can drive it after the activity is set up.
 * The nested adapter builds each page on demand. The tests also reuse that adapter with other page
 * counts.
 */
package com.dalsavex.gama.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalsavex.gama.pageflip.PageFlip;

/**
 * How a program uses the control: a PageFlip on screen with an Adapter of numbered pages, each on
 * its own background colour.
 */
public class PageFlipExampleActivity extends Activity {

	/**
	 * Created in onCreate and returned unchanged by getPageFlip, so it is null until the activity
	 * has been created.
	 */
	private PageFlip _pageFlip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_pageFlip = new PageFlip(this);
		_pageFlip.setAdapter(new NumberedPageAdapter(5));
		setContentView(_pageFlip);
	}

	/**
	 * The tests reach the control through this getter once Robolectric has run the activity's
	 * setup.
	 */
	public PageFlip getPageFlip() {
		return _pageFlip;
	}

	/**
	 * Holds nothing but a fixed page count, so getItem and getItemId both just echo the position.
	 */
	public static class NumberedPageAdapter extends BaseAdapter {
		private final int _count;

		public NumberedPageAdapter(int count) {
			_count = count;
		}

		@Override
		public int getCount() {
			return _count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is built on every call and convertView is never reused, so each page
			// has its own view.
			TextView page = new TextView(parent.getContext());
			page.setText(String.valueOf(position));
			page.setTextSize(64);
			page.setTextColor(Color.BLACK);
			page.setGravity(Gravity.CENTER);
			// Spreads the hues evenly around the colour wheel. With 5 pages, position 2 gets hue
			// 144 degrees, and saturation 0.4 at full value gives a pale shade.
			page.setBackgroundColor(Color.HSVToColor(new float[] {position * 360f / _count, 0.4f, 1f}));
			page.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			return page;
		}
	}
}
