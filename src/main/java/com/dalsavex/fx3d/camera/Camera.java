/*
 * Keeps a projection and a view matrix, each 16 floats column-major and identity until set. The
 * getters hand out the arrays themselves, so Scene's per-frame product of projection and view
 * always sees the latest setter calls.
 */
package com.dalsavex.fx3d.camera;

import android.opengl.Matrix;

import com.dalsavex.fx3d.geom.Vector3;

/**
 * A right-handed projection and view, as android.opengl.Matrix builds them.
 */
public class Camera {
	private final float[] _projection = new float[16];
	private final float[] _view = new float[16];

	public Camera() {
		Matrix.setIdentityM(_projection, 0);
		Matrix.setIdentityM(_view, 0);
	}

	public void projectionPerspectiveFovRH(float fovYRadians, float aspect, float near, float far) {
		// perspectiveM takes degrees, so the radians given are converted first.
		Matrix.perspectiveM(_projection, 0, (float) Math.toDegrees(fovYRadians), aspect, near, far);
	}

	public void projectionOrthoRH(float left, float right, float bottom, float top, float near, float far) {
		Matrix.orthoM(_projection, 0, left, right, bottom, top, near, far);
	}

	public void viewLookAtRH(Vector3 eye, Vector3 at, Vector3 up) {
		Matrix.setLookAtM(_view, 0, eye.x, eye.y, eye.z, at.x, at.y, at.z, up.x, up.y, up.z);
	}

	public float[] getProjectionMatrix() {
		return _projection;
	}

	public float[] getViewMatrix() {
		return _view;
	}
}
