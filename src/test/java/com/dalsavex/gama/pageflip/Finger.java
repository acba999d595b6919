package com.dalsavex.gama.pageflip;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalsavex.gama.pageflip.views.PageFlipGLView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives a PageFlip as a user does: touches dispatched to it while the main looper's clock runs,
 * with the draw thread given real time to keep up.
 */
public final class Finger {
	/**
	 * Looper time each touch and each waited frame advances, about one frame at 60 per second.
	 */
	private static final int FRAME_MS = 16;

	/**
	 * Down at the first x, moves through the others in even steps, holds still for holdMs, then
	 * lifts.
	 */
	public static void drag(PageFlip pageFlip, long holdMs, float... path) {
		// Hold and lift happen where the path ends.
		float x = path[path.length - 1];
		long downTime = press(pageFlip, path);
		hold(pageFlip, downTime, holdMs, x);
		lift(pageFlip, downTime, x);
	}

	/** Down at the first x, then moves through the others in even steps; returns the down time. */
	public static long press(PageFlip pageFlip, float... path) {
		long downTime = SystemClock.uptimeMillis();
		touch(pageFlip, downTime, MotionEvent.ACTION_DOWN, path[0]);
		for (int leg = 1; leg < path.length; leg++) {
			// Each leg takes four even moves: 0.9w to 0.5w moves to 0.8w, 0.7w, 0.6w, then 0.5w.
			for (int i = 1; i <= 4; i++) {
				touch(pageFlip, downTime, MotionEvent.ACTION_MOVE, path[leg - 1] + (path[leg] - path[leg - 1]) * i / 4);
			}
		}
		return downTime;
	}

	/** The finger pressed at downTime moved to x and held there for holdMs, a move each frame. */
	public static void hold(PageFlip pageFlip, long downTime, long holdMs, float x) {
		// One move per FRAME_MS: holdMs 100 gives seven moves, 0 gives none, 1 gives one.
		for (long held = 0; held < holdMs; held += FRAME_MS) {
			touch(pageFlip, downTime, MotionEvent.ACTION_MOVE, x);
		}
	}

	public static void lift(PageFlip pageFlip, long downTime, float x) {
		touch(pageFlip, downTime, MotionEvent.ACTION_UP, x);
	}

	/** A drag, then the flip or spring back played out until the GL view is hidden again. */
	public static void flip(PageFlip pageFlip, long holdMs, float... path) {
		drag(pageFlip, holdMs, path);
		waitUntil(() -> glView(pageFlip).getVisibility() != View.VISIBLE);
	}

	public static PageFlipGLView glView(PageFlip pageFlip) {
		for (int i = 0; i < pageFlip.getChildCount(); i++) {
			if (pageFlip.getChildAt(i) instanceof PageFlipGLView) {
				return (PageFlipGLView) pageFlip.getChildAt(i);
			}
		}
		throw new AssertionError("no GL view");
	}

	/** Runs the main looper, a frame at a time, until the condition holds. */
	public static void waitUntil(BooleanSupplier condition) {
		// 500 frames is 8 s of looper time before the test fails.
		for (int i = 0; i < 500; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			frame();
		}
		fail("timed out");
	}

	private static void touch(PageFlip pageFlip, long downTime, int action, float x) {
		// All events of one gesture share downTime; y is the view's middle, so only x changes.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, pageFlip.getHeight() / 2f, 0);
		pageFlip.dispatchTouchEvent(event);
		event.recycle();
		frame();
	}

	private static void frame() {
		try {
			// Real time for the draw thread, which runs outside the looper and does not follow its
			// clock.
			Thread.sleep(5);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// In Robolectric's paused looper SystemClock follows this clock, so event times advance 16
		// ms per frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
	}

	private Finger() {
	}
}
