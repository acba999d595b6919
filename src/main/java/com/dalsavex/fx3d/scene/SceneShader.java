/*
 * Draws a mesh with one shared GLES 2.0 program built from the two shader sources below. draw
 * compiles the program when the static ID is 0. It then sets the colour, texture-matrix, mirror
 * and MVP uniforms from the material and the caller, points both attributes at the mesh's buffers
 * and issues one indexed triangle draw. release deletes the program and zeroes the ID, so the next
 * draw compiles it again and looks up every handle anew. All state is static, and each call needs
 * the draw thread's current GL context.
 */
package com.dalsavex.fx3d.scene;

import android.opengl.GLES20;

import com.dalsavex.fx3d.material.Material;
import com.dalsavex.fx3d.mesh.Mesh;
import com.dalsavex.fx3d.texture.Texture;
import com.dalsavex.gama.shader.ShaderManager;

/**
 * The program every node is drawn with, compiled on the draw thread at the first draw and again
 * after release().
 */
public class SceneShader {
	/**
	 * With uMirrorU 1, u becomes |1 - u|, so u 0.25 samples at 0.75; with 0, |0 - u| leaves u in
	 * [0, 1] unchanged. The mirrored u then goes through the texture matrix.
	 */
	private static final String VERTEX_SHADER =
			"uniform mat4 uMVPMatrix;\n"
			+ "uniform mat3 uTexMatrix;\n"
			+ "uniform float uMirrorU;\n"
			+ "attribute vec4 aPosition;\n"
			+ "attribute vec2 aTextureCoord;\n"
			+ "varying vec2 vTextureCoord;\n"
			+ "void main() {\n"
			+ "gl_Position = uMVPMatrix * aPosition;\n"
			+ "vec2 uv = vec2(abs(uMirrorU - aTextureCoord.x), aTextureCoord.y);\n"
			+ "vTextureCoord = (uTexMatrix * vec3(uv, 1.0)).xy;\n"
			+ "}\n";

	/**
	 * With uUseTexture 0, mix gives white and the output is uColor alone; with 1 it is uColor
	 * times the texel.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n"
			+ "varying vec2 vTextureCoord;\n"
			+ "uniform sampler2D sTexture;\n"
			+ "uniform float uUseTexture;\n"
			+ "uniform vec4 uColor;\n"
			+ "void main() {\n"
			+ "gl_FragColor = uColor * mix(vec4(1.0), texture2D(sTexture, vTextureCoord), uUseTexture);\n"
			+ "}\n";

	/**
	 * Column-major 3x3 identity, used when the material has no texture matrix.
	 */
	private static final float[] IDENTITY = {1, 0, 0, 0, 1, 0, 0, 0, 1};

	private static int sProgram;
	private static int sPositionHandle;
	private static int sTextureCoordHandle;
	private static int sMVPMatrixHandle;
	private static int sTexMatrixHandle;
	private static int sMirrorUHandle;
	private static int sUseTextureHandle;
	private static int sColorHandle;

	/**
	 * Draws the mesh's triangles with the material; mirrorU draws u as 1 - u before the texture
	 * matrix, and alphaScale multiplies the colour's alpha.
	 */
	public static void draw(Mesh mesh, Material material, float[] mvpMatrix, boolean mirrorU, float alphaScale) {
		if (sProgram == 0) {
			compile();
		}
		GLES20.glUseProgram(sProgram);

		Texture texture = material.getTexture();
		// bind is not called without a texture and returns false for a disposed one; both cases
		// draw with the colour only.
		boolean textured = texture != null && texture.bind();
		GLES20.glUniform1f(sUseTextureHandle, textured ? 1.0f : 0.0f);
		float[] color = material.getColor();
		// Only alpha is scaled, so alphaScale 0.5 on colour alpha 1 draws at alpha 0.5 under the
		// blend Scene sets.
		GLES20.glUniform4f(sColorHandle, color[0], color[1], color[2], color[3] * alphaScale);
		float[] texMatrix = material.getTextureMatrix() == null ? IDENTITY : material.getTextureMatrix().getRawData();
		GLES20.glUniformMatrix3fv(sTexMatrixHandle, 1, false, texMatrix, 0);
		GLES20.glUniform1f(sMirrorUHandle, mirrorU ? 1.0f : 0.0f);
		GLES20.glUniformMatrix4fv(sMVPMatrixHandle, 1, false, mvpMatrix, 0);

		GLES20.glVertexAttribPointer(sPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mesh.getPositions());
		GLES20.glEnableVertexAttribArray(sPositionHandle);
		GLES20.glVertexAttribPointer(sTextureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mesh.getUVs());
		GLES20.glEnableVertexAttribArray(sTextureCoordHandle);

		// Three indices per face, read as unsigned shorts, so only vertices 0 to 65535 can be
		// addressed.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.getNumberOfFaces() * 3, GLES20.GL_UNSIGNED_SHORT, mesh.getFaces());
		ShaderManager.checkGlError("glDrawElements");
		// Leaves no texture bound after the draw, whether or not one was bound above.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}

	/**
	 * Deletes the program; the next draw compiles it again.
	 */
	public static void release() {
		if (sProgram != 0) {
			GLES20.glDeleteProgram(sProgram);
			sProgram = 0;
		}
	}

	private static void compile() {
		sProgram = ShaderManager.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		// createProgram returns 0 on a compile or link failure; throwing here keeps draw from
		// going on with program 0.
		if (sProgram == 0) {
			throw new RuntimeException("Could not get SceneShader program");
		}
		sPositionHandle = GLES20.glGetAttribLocation(sProgram, "aPosition");
		sTextureCoordHandle = GLES20.glGetAttribLocation(sProgram, "aTextureCoord");
		sMVPMatrixHandle = GLES20.glGetUniformLocation(sProgram, "uMVPMatrix");
		sTexMatrixHandle = GLES20.glGetUniformLocation(sProgram, "uTexMatrix");
		sMirrorUHandle = GLES20.glGetUniformLocation(sProgram, "uMirrorU");
		sUseTextureHandle = GLES20.glGetUniformLocation(sProgram, "uUseTexture");
		sColorHandle = GLES20.glGetUniformLocation(sProgram, "uColor");
	}
}
