package com.dalsavex.fx3d.geom;

import android.opengl.Matrix;

/**
 * A 4x4 transform, column-major as android.opengl.Matrix. Each prepend makes M = M * X, so the
 * transform prepended last acts on the vertices first.
 */
public class Matrix3D {
	private final float[] _data = new float[16];
	private final float[] _temp = new float[16];

	public Matrix3D() {
		identity();
	}

	public void identity() {
		Matrix.setIdentityM(_data, 0);
	}

	public void prependTranslation(float x, float y, float z) {
		Matrix.translateM(_data, 0, x, y, z);
	}

	public void prependRotation(Vector3 axis, float radians) {
		// Matrix.rotateM takes degrees; the axis need not be unit length.
		Matrix.rotateM(_data, 0, (float) Math.toDegrees(radians), axis.x, axis.y, axis.z);
	}

	public void prepend(Matrix3D matrix) {
		// multiplyMM must not write into an array it reads from, so the product goes through
		// _temp.
		Matrix.multiplyMM(_temp, 0, _data, 0, matrix._data, 0);
		System.arraycopy(_temp, 0, _data, 0, 16);
	}

	public float[] getRawData() {
		return _data;
	}
}
