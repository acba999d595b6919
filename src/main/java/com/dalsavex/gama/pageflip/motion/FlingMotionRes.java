/*
 * GLSL sources for drawing a textured quad whose texture alpha is scaled by a uniform, so a page
 * can fade out.
 */
package com.dalsavex.gama.pageflip.motion;

/**
 * Shader sources for the fling motion.
 * 
 */
public class FlingMotionRes {

	public static final String VERTEX_SHADER =

			"uniform mat4 uMVPMatrix;\n"
					+ "attribute vec4 aPosition;\n"
					+ "attribute vec2 aTextureCoord;\n"
					+ "varying vec2 vTextureCoord;\n"
					+ "void main() {\n" + "\tgl_Position = uMVPMatrix * aPosition;\n"
					+ "vTextureCoord = aTextureCoord;\n" + "}\n";

	/**
	 * uAlpha multiplies only the sampled alpha; the colour channels pass through unchanged.
	 */
	public static final String FRAGMENT_SHADER =

			"precision mediump float;\n"
					+ "varying vec2 vTextureCoord;\n"
					+ "uniform sampler2D sTexture;\n"
					+ "uniform float uAlpha;\n"
					+ "void main() {\n"
					+ "vec4 vTexture = texture2D(sTexture, vTextureCoord);\n"
					+ "vTexture.a = vTexture.a * uAlpha;\n"
					+ "gl_FragColor = vTexture;\n"
					+ "}\n";

}
