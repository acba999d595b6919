package com.dalsavex.fx3d.mesh;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Vertices (position and UV; v = 0 is the bitmap's top row) and triangles, kept in the buffers
 * that are drawn, so a draw always shows the latest values.
 */
public class Mesh {
	private FloatBuffer _positions;
	private FloatBuffer _uvs;
	private ShortBuffer _faces;
	private int _numberOfVertices;
	private int _numberOfFaces;

	/**
	 * Replaces both buffers, so positions and UVs set before read as 0 afterwards.
	 */
	public void setNumberOfVertices(int count) {
		_numberOfVertices = count;
		// Direct and in native order, as GL reads them from native memory; 4 bytes per float, 3
		// floats per position.
		_positions = ByteBuffer.allocateDirect(count * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		_uvs = ByteBuffer.allocateDirect(count * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public void setVertexPosition(int index, float x, float y, float z) {
		// Absolute puts leave the buffer's position at 0, where glVertexAttribPointer starts
		// reading.
		_positions.put(index * 3, x).put(index * 3 + 1, y).put(index * 3 + 2, z);
	}

	public void setVertexUV(int index, float u, float v) {
		_uvs.put(index * 2, u).put(index * 2 + 1, v);
	}

	public void setNumberOfFaces(int count) {
		_numberOfFaces = count;
		// Indices are cast to short and drawn as GL_UNSIGNED_SHORT, so a vertex index past 65535
		// does not fit.
		_faces = ByteBuffer.allocateDirect(count * 3 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
	}

	/**
	 * The corners are given counter-clockwise as seen from the front.
	 */
	public void setFaceVertices(int face, int a, int b, int c) {
		_faces.put(face * 3, (short) a).put(face * 3 + 1, (short) b).put(face * 3 + 2, (short) c);
	}

	public int getNumberOfVertices() {
		return _numberOfVertices;
	}

	public int getNumberOfFaces() {
		return _numberOfFaces;
	}

	public FloatBuffer getPositions() {
		return _positions;
	}

	public FloatBuffer getUVs() {
		return _uvs;
	}

	public ShortBuffer getFaces() {
		return _faces;
	}
}
