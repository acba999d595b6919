package com.dalsavex.gama.gles20renderer;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.dalsavex.gama.shader.TextureShader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws one textured quad with its own model matrix, alpha and vertex/texture-coordinate buffers;
 * a texture ID of 0 means no texture is loaded and nothing is drawn.
 */
public class TextureNode extends GLES20RenderNode {
	private float[] _matModel = new float[16];
	private FloatBuffer _vertices;
	private FloatBuffer _texCoord;
	private int _textureID;
	private Bitmap _bitmap;
	private float _alpha = 1.0f;

	/**
	 * Buffers hold tightly packed floats, so strides are 3 floats (12 bytes) per position and 2
	 * floats (8 bytes) per texture coordinate.
	 */
	private static final int FLOAT_SIZE_BYTES = 4;
	private static final int VERTICES_DATA_STRIDE_BYTES = 3 * FLOAT_SIZE_BYTES;
	private static final int TEXCOORDINATES_DATA_STRIDE_BYTES = 2 * FLOAT_SIZE_BYTES;

	/**
	 * Draw the texture.
	 * 
	 * @param  scene the scene object
	 * @param shader the shader program used for drawing
	 */
	public void render(Scene scene, TextureShader shader) {
		GLES20.glUseProgram(shader.getProgram());
		checkGlError("glUseProgram");

		// The program is still made current when there is no texture, so the caller's program
		// state is the same either way.
		if (_textureID == 0) return;

		// A fresh MVP array each call keeps the shared model matrix unchanged; only the copy
		// passed to the shader holds the combined transform.
		float[] matMVP = new float[16];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textureID);
		{
			GLES20.glVertexAttribPointer(shader.getPositionHandle(), 3,
			                             GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES, _vertices);
			GLES20.glEnableVertexAttribArray(shader.getPositionHandle());

			GLES20.glVertexAttribPointer(shader.getTextureHandle(), 2,
			                             GLES20.GL_FLOAT, false, TEXCOORDINATES_DATA_STRIDE_BYTES, _texCoord);
			GLES20.glEnableVertexAttribArray(shader.getTextureHandle());
			scene.getMVPMatrix(matMVP, _matModel);
			GLES20.glUniform1f(shader.getAlphaHandle(), _alpha);
			GLES20.glUniformMatrix4fv(shader.getMVPMatrixHandle(), 1, false,
			                          matMVP, 0);

			// Four vertices as a fan form two triangles, so the vertex buffer must hold at least
			// 12 floats and the texture-coordinate buffer at least 8.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
		}
		// Unbinding leaves texture unit state clean for whatever renders next.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}

	/**
	 * Set the texture ID of the bitmap.
	 * 
	 * @param texID the texture ID
	 */
	public void setTextureID(int texID) {
		_textureID = texID;
	}

	/**
	 * Set the bitmap.
	 * 
	 * @param bm the bitmap
	 */
	public void setBitmap(Bitmap bm) {
		_bitmap = bm;
	}

	/**
	 * Set the model's alpha value.
	 * 
	 * @param alpha the float number of the alpha value
	 */
	public void setAlpha(float alpha) {
		_alpha = alpha;
	}

	/**
	 * Get the texture ID.
	 * 
	 * @return      the texture ID of the bitmap
	 */
	public int getTextureID() {
		return _textureID;
	}

	/**
	 * Get the bitmap.
	 * 
	 * @return      the bitmap
	 */
	public Bitmap getBitmap() {
		return _bitmap;
	}

	/**
	 * Get the vertices.
	 * 
	 * @return      the float buffer of the vertices data
	 */
	public FloatBuffer getVertices() {
		return _vertices;
	}

	/**
	 * Get the texture coordinate for each vertex.
	 * 
	 * @return      the float buffer of the texture coordinate data
	 */
	public FloatBuffer getTexCoord() {
		return _texCoord;
	}

	/**
	 * Get the model matrix.
	 * 
	 * @return      the float array of the matrix
	 */
	public float[] getMatrix() {
		return _matModel;
	}

	/**
	 * Get the current alpha value.
	 * 
	 * @return      the alpha value
	 */
	public float getAlpha() {
		return _alpha;
	}

	/**
	 * Make the bitmap for the texture.
	 * 
	 * @param bitmap the bitmap to make the texture
	 * @return       <code>true</code> if we made the texture, <code>false</code> otherwise.
	 */
	public boolean makeTexture(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) return false;
		_bitmap = bitmap;

		// The current ID is passed in so the helper can reuse an existing texture; whatever ID it
		// leaves in slot 0 becomes the stored one.
		int[] tmpTextureId = new int[1];
		tmpTextureId[0] = _textureID;
		makeTexture(_bitmap, tmpTextureId);
		_textureID = tmpTextureId[0];

		return true;
	}

	/**
	 * Frees the GL texture if one exists and resets the ID to 0, so render skips drawing and a
	 * second call does nothing.
	 */
	public void deleteGLResources() {
		if (_textureID != 0) {
			int[] tmpTextureId = new int[1];
			tmpTextureId[0] = _textureID;
			GLES20.glDeleteTextures(1, tmpTextureId, 0);
			_textureID = 0;
		}
	}

	/**
	 * Set the vertices data
	 * 
	 * @param vertices the float array of the vertex data
	 */
	public void setVerticesData(float[] vertices) {
		if (_vertices != null) {
			// Reuses the direct buffer when the float count matches; capacity counts floats, not
			// bytes.
			if (_vertices.capacity() != vertices.length)
				_vertices = ByteBuffer
				            .allocateDirect(vertices.length * FLOAT_SIZE_BYTES)
				            .order(ByteOrder.nativeOrder()).asFloatBuffer();
		} else
			_vertices = ByteBuffer
			            .allocateDirect(vertices.length * FLOAT_SIZE_BYTES)
			            .order(ByteOrder.nativeOrder()).asFloatBuffer();

		// Rewinding to 0 is required because GL reads from the buffer's current position.
		_vertices.put(vertices).position(0);
	}

	/**
	 * Set the texture coordinate data for each vertex.
	 * 
	 * @param textureCoord the float array of the texture coordinate
	 */
	public void setTexCoordData(float[] textureCoord) {
		if (_texCoord != null) {
			// Same reuse rule as the vertex buffer: a new buffer only when the float count
			// changes.
			if (_texCoord.capacity() != textureCoord.length)
				_texCoord = ByteBuffer
				            .allocateDirect(textureCoord.length * FLOAT_SIZE_BYTES)
				            .order(ByteOrder.nativeOrder()).asFloatBuffer();
		} else
			_texCoord = ByteBuffer
			            .allocateDirect(textureCoord.length * FLOAT_SIZE_BYTES)
			            .order(ByteOrder.nativeOrder()).asFloatBuffer();

		_texCoord.put(textureCoord).position(0);
	}

}
