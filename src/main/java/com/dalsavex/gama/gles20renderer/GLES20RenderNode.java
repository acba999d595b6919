package com.dalsavex.gama.gles20renderer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.dalsavex.gama.shader.ShaderManager;

/**
 * Base of the GLES20 nodes: texture upload and GL error checks; call only on a thread with a
 * current GLES 2.0 context.
 */
public class GLES20RenderNode {

	public static void checkGlError(String op) {
		ShaderManager.checkGlError(op);
	}

	/**
	 * Uploads the bitmap into the texture whose ID is in slot 0, or into a new texture when the
	 * slot holds 0; the ID used is left in slot 0.
	 */
	public static void makeTexture(Bitmap bitmap, int[] textureId) {
		if (textureId[0] == 0) {
			// An existing ID is reused; a new one is generated only when the slot holds 0.
			GLES20.glGenTextures(1, textureId, 0);
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
		// Linear filtering without mipmaps keeps the texture complete with level 0 alone; with
		// CLAMP_TO_EDGE, GLES 2.0 also accepts sizes that are not powers of two.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// Level 0, in the bitmap's own format and type.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		checkGlError("texImage2D");
		// Left unbound; callers bind the ID themselves before drawing.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}
}
