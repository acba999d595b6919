package com.dalsavex.fx3d.geom;

/**
 * An affine transform of texture coordinates, u' = a*u + c*v + tx and v' = b*u + d*v + ty. Each
 * prepend makes M = M * X, so the transform prepended last acts on (u, v) first.
 */
public class Matrix2D {
	private float _a, _b, _c, _d, _tx, _ty;
	private final float[] _data = new float[9];

	public Matrix2D() {
		identity();
	}

	public void identity() {
		_a = _d = 1.0f;
		_b = _c = _tx = _ty = 0.0f;
	}

	public void prependTranslation(float tx, float ty) {
		// M * T moves the origin by M's linear part applied to (tx, ty): after prependScale(0.5,
		// 1), prependTranslation(1, 0) adds 0.5 to _tx.
		_tx += _a * tx + _c * ty;
		_ty += _b * tx + _d * ty;
	}

	public void prependScale(float sx, float sy) {
		_a *= sx;
		_b *= sx;
		_c *= sy;
		_d *= sy;
	}

	/**
	 * The 3x3 matrix, column-major, for a GLSL mat3.
	 */
	public float[] getRawData() {
		// Slots 2 and 5 are never written and stay 0, so the bottom row is (0, 0, 1).
		_data[0] = _a;
		_data[1] = _b;
		_data[3] = _c;
		_data[4] = _d;
		_data[6] = _tx;
		_data[7] = _ty;
		_data[8] = 1.0f;
		return _data;
	}
}
