package com.dalsavex.fx3d.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.dalsavex.fx3d.Global;
import com.dalsavex.gama.gles20renderer.GLES20RenderNode;

/**
 * A bitmap drawn as a texture. It may be made on any thread; the GL texture is made on the draw
 * thread when first drawn, and again after Global.freeGLResources().
 */
public class Texture {
	private Bitmap _bitmap;
	/**
	 * An array because makeTexture writes the ID into slot 0; 0 means not uploaded.
	 */
	private final int[] _textureId = new int[1];

	public Texture(Bitmap bitmap) {
		_bitmap = bitmap;
	}

	/**
	 * Binds the texture, uploading it first if needed; false when it is disposed.
	 */
	public boolean bind() {
		if (_bitmap == null) {
			return false;
		}
		if (_textureId[0] == 0) {
			// Registered only after the upload; the budget may then free other textures, never
			// this one.
			GLES20RenderNode.makeTexture(_bitmap, _textureId);
			// Width * height * bytes per pixel: 64 x 64 ARGB_8888 is 16384.
			Global.onTextureUploaded(this, _bitmap.getByteCount());
		} else {
			// Marks it most recently drawn, so the budget frees it last.
			Global.onTextureDrawn(this);
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textureId[0]);
		return true;
	}

	/**
	 * Deletes the GL texture and keeps the bitmap, to upload it again when next drawn.
	 */
	public void release() {
		if (_textureId[0] != 0) {
			GLES20.glDeleteTextures(1, _textureId, 0);
			_textureId[0] = 0;
			// Only a texture that had an ID is taken off the budget, so a second release does
			// nothing.
			Global.onTextureReleased(this);
		}
	}

	/**
	 * Releases the texture for good; a second call does nothing.
	 */
	public void dispose() {
		release();
		// bind() returns false from now on; the bitmap itself is not recycled here.
		_bitmap = null;
	}

	public int getTextureID() {
		return _textureId[0];
	}
}
