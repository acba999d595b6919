package com.dalsavex.gama.shader;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Compiles and links GLES 2.0 programs; call only on a thread with a current GLES 2.0 context.
 */
public class ShaderManager {
	private static final String TAG = "ShaderManager";

	/**
	 * Returns the linked program ID, or 0 when a shader does not compile or the program does not
	 * link.
	 */
	public static int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		if (vertexShader == 0) {
			return 0;
		}
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		if (fragmentShader == 0) {
			// The vertex shader is deleted here, since no program will own it.
			GLES20.glDeleteShader(vertexShader);
			return 0;
		}

		// glCreateProgram returns 0 on failure; the shaders are still deleted below and 0 is
		// returned.
		int program = GLES20.glCreateProgram();
		if (program != 0) {
			GLES20.glAttachShader(program, vertexShader);
			checkGlError("glAttachShader");
			GLES20.glAttachShader(program, fragmentShader);
			checkGlError("glAttachShader");
			GLES20.glLinkProgram(program);
			int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
			// A failed link deletes the program so the 0 returned owns nothing.
			if (linkStatus[0] != GLES20.GL_TRUE) {
				Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
				GLES20.glDeleteProgram(program);
				program = 0;
			}
		}
		// The program keeps what it needs; the shader objects are only flagged for deletion.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		return program;
	}

	public static void checkGlError(String op) {
		// Reads one error flag per call; throwing stops the caller's frame.
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			Log.e(TAG, op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}

	private static int loadShader(int shaderType, String source) {
		// A 0 from glCreateShader passes through as a failure.
		int shader = GLES20.glCreateShader(shaderType);
		if (shader != 0) {
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			int[] compiled = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			if (compiled[0] == 0) {
				Log.e(TAG, "Could not compile shader " + shaderType + ": " + GLES20.glGetShaderInfoLog(shader));
				GLES20.glDeleteShader(shader);
				shader = 0;
			}
		}
		return shader;
	}
}
