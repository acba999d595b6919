/*
 * Tests FloatValueAnimator on Robolectric's main-looper clock. The value runs from 10 to 30, and
 * each updateAnimationValue reads the time that advance has moved forward. It checks linear
 * progress, clamping at the end, the effect of an interpolator, and a zero duration.
 */
package com.dalsavex.gama.pageflip.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.animation.AccelerateInterpolator;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloatValueAnimatorTest {

	/**
	 * The first update runs at the start instant, so the value is 10, except with a zero duration.
	 */
	private static FloatValueAnimator started(long duration) {
		FloatValueAnimator animator = new FloatValueAnimator();
		animator.setAnimationParams(10, 30);
		animator.setAnimationDuration(duration);
		animator.requestStartAnimation();
		animator.updateAnimationValue();
		return animator;
	}

	/**
	 * Moving the main looper's clock is what moves the time the animator reads between updates.
	 */
	private static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void valueRunsFromStartToEndOverTheDuration() {
		FloatValueAnimator animator = started(100);
		assertEquals(10, animator.getLastAnimationValue(), 0.001);
		advance(25);
		animator.updateAnimationValue();
		// After 25 of 100 ms, a quarter of the 20-unit range gives 10 + 5 = 15.
		assertEquals(15, animator.getLastAnimationValue(), 0.001);
		assertTrue(animator.isRunning());
		// 125 ms have now passed in total, but the value stops at exactly 30 and the playing time
		// is capped at the 100 ms duration.
		advance(100);
		animator.updateAnimationValue();
		assertEquals(30, animator.getLastAnimationValue(), 0);
		assertEquals(100, animator.getLastAnimationPlayingTime());
		assertFalse(animator.isRunning());
	}

	@Test
	public void interpolatorShapesTheValue() {
		FloatValueAnimator animator = new FloatValueAnimator();
		// AccelerateInterpolator with its default factor gives t squared.
		animator.setInterpolator(new AccelerateInterpolator());
		animator.setAnimationParams(10, 30);
		animator.setAnimationDuration(100);
		animator.requestStartAnimation();
		animator.updateAnimationValue();
		advance(50);
		animator.updateAnimationValue();
		// Halfway through gives 0.5 squared = 0.25, and 10 + 0.25 × 20 = 15, where a linear run
		// would give 20.
		assertEquals(15, animator.getLastAnimationValue(), 0.001);
	}

	@Test
	public void zeroDurationFinishesAtOnce() {
		FloatValueAnimator animator = started(0);
		assertEquals(30, animator.getLastAnimationValue(), 0);
		assertFalse(animator.isRunning());
	}
}
