/*
 * Checks the page-curl motion by catching the geometry the draw thread sends to GLES20 through
 * ShadowDrawnGLES20. During a left drag, the last large mesh drawn must lie between the spine and
 * the right edge, and some of it must be raised. Turning only happens when the drag ends left of
 * where it started.
 */
package com.dalsavex.gama.pageflip;

import static org.junit.Assert.assertEquals;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.View;

import com.dalsavex.gama.example.PageFlipExampleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/** The page-curl motion turning pages by touch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageTurnMotionTest.ShadowDrawnGLES20.class)
public class PageTurnMotionTest {
	private PageFlip _pageFlip;
	private float _width;

	@Before
	public void startActivity() {
		_pageFlip = Robolectric.buildActivity(PageFlipExampleActivity.class).setup().get().getPageFlip();
		Finger.waitUntil(() -> _pageFlip.getViewByPosition(1) != null);
		// The motion is chosen after page 1 is attached, so the drag has a next page to curl
		// toward.
		_pageFlip.setMotion(PageFlip.PAGETURN_MOTION);
		_width = _pageFlip.getWidth();
	}

	@Test
	public void dragLeftCurlsThePageOverTheRightHalfAndTurnsToTheNextPage() {
		float x = _width * 0.5f;
		// Clearing the leaf makes the next wait see only meshes drawn from now on.
		ShadowDrawnGLES20.leaf = null;
		// press leaves the finger down so that the curl can be inspected before lifting.
		long downTime = Finger.press(_pageFlip, _width * 0.9f, _width * 0.6f);
		// Once the draw thread has the motion's scene, the finger's next move shows the curl.
		Finger.waitUntil(() -> ShadowDrawnGLES20.leaf != null);
		// With holdMs 1, the loop runs once, adding a single move to half the width.
		Finger.hold(_pageFlip, downTime, 1, x);
		Finger.waitUntil(PageTurnMotionTest::leafIsCurledOverTheRightHalf);

		Finger.lift(_pageFlip, downTime, x);
		// This repeats the wait from Finger.flip, since the drag here was split into press, hold
		// and lift.
		Finger.waitUntil(() -> Finger.glView(_pageFlip).getVisibility() != View.VISIBLE);
		assertEquals(1, _pageFlip.getSelectedPosition());
		assertEquals(View.VISIBLE, _pageFlip.getViewByPosition(1).getVisibility());
	}

	@Test
	public void dragEndingBackWhereItStartedLeavesThePage() {
		// The path runs left to 0.4 of the width, then back right to 0.9, ending right of its
		// start at 0.8, so the page stays at 0.
		Finger.flip(_pageFlip, 0, _width * 0.8f, _width * 0.4f, _width * 0.9f);
		assertEquals(0, _pageFlip.getSelectedPosition());
		assertEquals(View.VISIBLE, _pageFlip.getViewByPosition(0).getVisibility());
	}

	/**
	 * Whether the leaf last drawn lies between the spine (clip x 0) and the right edge (1), and
	 * some of it is lifted off the page.
	 */
	private static boolean leafIsCurledOverTheRightHalf() {
		// leaf[0] holds x, y, z triples, and leaf[1] holds the 4x4 matrix that was uploaded with
		// them.
		float[][] leaf = ShadowDrawnGLES20.leaf;
		boolean lifted = false;
		float[] clip = new float[4];
		for (int i = 0; i < leaf[0].length; i += 3) {
			// Each vertex, with w set to 1, is taken to clip space by the column-major matrix that
			// android.opengl.Matrix expects.
			Matrix.multiplyMV(clip, 0, leaf[1], 0, new float[] {leaf[0][i], leaf[0][i + 1], leaf[0][i + 2], 1}, 0);
			// The 0.01 margin allows rounding at the spine and at the edge.
			if (clip[0] < -0.01f || clip[0] > 1.01f) {
				return false;
			}
			// A vertex counts as lifted when its own z, before the matrix, is above the page plane
			// at 0. An empty mesh therefore gives false.
			lifted |= leaf[0][i + 2] > 0;
		}
		return lifted;
	}

	/** Keeps the positions and matrix of the last leaf drawn, the only mesh of more than four vertices. */
	@Implements(GLES20.class)
	public static class ShadowDrawnGLES20 extends ShadowGLES20 {
		/**
		 * The field is volatile because the GL calls that write it run off the test's thread,
		 * while the test reads it.
		 */
		static volatile float[][] leaf;
		private static FloatBuffer sPositions;
		private static final float[] sMatrix = new float[16];

		@Implementation
		protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer pointer) {
			// Only 3-component attributes are kept as positions, and every other pointer passes
			// without effect.
			if (size == 3) {
				sPositions = (FloatBuffer) pointer;
			}
		}

		@Implementation
		protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
			// The last matrix uploaded to any location is kept, and it is paired with the next
			// qualifying draw.
			System.arraycopy(value, offset, sMatrix, 0, 16);
		}

		@Implementation
		protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
			// More than 12 floats means more than four 3-float vertices, which skips the quads.
			if (sPositions.limit() > 12) {
				float[] positions = new float[sPositions.limit()];
				// duplicate() copies the floats without moving the shared buffer's own position.
				sPositions.duplicate().get(positions);
				// The matrix is cloned so that later uploads do not change the saved copy.
				leaf = new float[][] {positions, sMatrix.clone()};
			}
		}
	}
}
