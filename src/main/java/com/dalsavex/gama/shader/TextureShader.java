/*
 * Compiles and links a GLSL program that draws a texture through an MVP matrix, with the texture's
 * alpha scaled by a uniform. It then caches the locations of the position and texture-coordinate
 * attributes and of the matrix and alpha uniforms. The constructor makes GLES20 calls, so it needs
 * a current GL context. Any failure throws RuntimeException, so drawing code only ever gets valid
 * handles from the getters.
 */
package com.dalsavex.gama.shader;

import android.opengl.GLES20;

public class TextureShader {
	
	private int _program;
	
	private int _uMVPMatrixHandle;
	private int _aPositionHandle;
	private int _aTextureHandle;
	private int _uAlphaHandle;
	
	public TextureShader() {
		
		// The texture coordinate is passed through unchanged and interpolated per fragment.
		String vShaderCode = "uniform mat4 uMVPMatrix;\n" +
				"attribute vec4 aPosition;\n" +
				"attribute vec2 aTextureCoord;\n" +
				"varying vec2 vTextureCoord;\n" +
				"void main() {\n" +
				"\tgl_Position = uMVPMatrix * aPosition;\n" + 
				"vTextureCoord = aTextureCoord;\n" +
				"}\n";
		
		// Only alpha is scaled: a texel alpha of 0.8 with uAlpha 0.5 gives 0.4, and the colour
		// channels stay untouched.
		String fShaderCode = "precision mediump float;\n" +
				"varying vec2 vTextureCoord;\n" +
				"uniform sampler2D sTexture;\n" +
				"uniform float uAlpha;\n" +
				"void main() {\n" +
				"vec4 vTexture = texture2D(sTexture, vTextureCoord);\n" +
				"vTexture.a = vTexture.a * uAlpha;\n" +
				"gl_FragColor = vTexture;\n" +
				"}\n";
		
		_program = ShaderManager.createProgram(vShaderCode, fShaderCode);
		// createProgram signals failure with program id 0.
		if (_program == 0) {
			throw new RuntimeException("Could not get TextureShader program");
		}
		
		_aPositionHandle = GLES20.glGetAttribLocation(_program, "aPosition");
		ShaderManager.checkGlError("glGetAttribLocation aPosition");
		// A location of -1 means the linked program has no active variable of that name, for
		// example after a misspelling.
		if (_aPositionHandle == -1) {
			throw new RuntimeException("Could not get attrib location for TextureShader aPosition");
		}
		
		_aTextureHandle = GLES20.glGetAttribLocation(_program, "aTextureCoord");
		ShaderManager.checkGlError("glGetAttribLocation aTextureCoord");
		if (_aTextureHandle == -1) {
			throw new RuntimeException("Could not get attrib location for TextureShader aTextureCoord");
		}
		
		_uMVPMatrixHandle = GLES20.glGetUniformLocation(_program, "uMVPMatrix");
		ShaderManager.checkGlError("glGetUniformLocation uMVPMatrix");
		if (_uMVPMatrixHandle == -1) {
			throw new RuntimeException("Could not get attrib location for TextureShader uMVPMatrix");
		}
		
		_uAlphaHandle = GLES20.glGetUniformLocation(_program, "uAlpha");
		ShaderManager.checkGlError("glGetUniformLocation uAlpha");
		if (_uAlphaHandle == -1) {
			throw new RuntimeException("Could not get attrib location for TextureShader uAlpha");
		}
	}
	
	public int getProgram() {
		
		return _program;
	}
	
	public int getMVPMatrixHandle() {
		
		return _uMVPMatrixHandle;
	}
	
	public int getPositionHandle() {
		
		return _aPositionHandle;
	}
	
	public int getTextureHandle() {
		
		return _aTextureHandle;
	}
	
	public int getAlphaHandle() {
		
		return _uAlphaHandle;
	}
}
