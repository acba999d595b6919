/*
 * Runs FXEglHelper's config choice against the four configs that EGLImpl offers, then reads back
 * which one the helper made current. A request with no match must make initialize throw.
 */
package com.dalsavex.gama.gles20renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The config FXEglHelper chooses among those the EGL stand-in offers (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class FXEglHelperTest {

	private static FXEglHelper helper() {
		// The helper only needs a SurfaceHolder, which here comes from an unattached SurfaceView.
		return new FXEglHelper(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder());
	}

	@Test
	public void choosesTheClosestMatchingConfig() {
		// Offered: 1 is 565/16 (too few bits), 2 and 3 are 8888/24/8 (3 with 4 samples), 4 is 888/16.
		FXEglHelper helper = helper();
		// Configs 2, 3 and 4 all meet these minimums, and the test expects 4, the one whose
		// colour, alpha and depth sizes equal the request exactly.
		helper.setEGLConfigChooser(8, 8, 8, 0, 16, 0, 0);
		helper.initialize();
		EGL10 egl = (EGL10) EGLContext.getEGL();
		int[] configId = new int[1];
		// The helper's context is current on this thread after initialize, so its config ID can be
		// queried without keeping a handle to it.
		egl.eglQueryContext(egl.eglGetCurrentDisplay(), egl.eglGetCurrentContext(), EGL10.EGL_CONFIG_ID, configId);
		assertEquals(4, configId[0]);
	}

	@Test
	public void failsWhenNoConfigMatches() {
		FXEglHelper helper = helper();
		// No offered config has 16 bits per colour, so the choice fails inside initialize.
		helper.setEGLConfigChooser(16, 16, 16, 0, 16, 0, 0);
		assertThrows(IllegalArgumentException.class, helper::initialize);
	}
}
