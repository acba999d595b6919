/*
 * Stand-in for the device's EGL context (see EGLImpl beside it): android-all's one builds a native
 * GLImpl, which cannot load off a device.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
	long mEGLContext;

	public EGLContextImpl(long ctx) {
		mEGLContext = ctx;
	}

	/** There is no GL10 wrapper here: the project calls GLES20 directly. */
	@Override
	public GL getGL() {
		// android-all's returns its GLImpl instead.
		return null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(mEGLContext);
	}
}
