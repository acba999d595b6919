package com.dalsavex.fx3d.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalsavex.fx3d.mesh.Mesh;

import java.nio.FloatBuffer;

import org.junit.Before;
import org.junit.Test;

/** The curl of PageTurnGLMotion's leaf: a 400 x 600 canvas, the leaf on the right half. */
public class RenderNodePageTurnTest {
	private static final float RADIUS = 73;
	private RenderNodePageTurn _leaf;

	@Before
	public void createLeaf() {
		_leaf = new RenderNodePageTurn(new RenderNodePageTurn.Setting());
		// The leaf spans x 200 to 400 and y 0 to 600, hinged at x 200, with radius 73.
		_leaf.setPageRect(200, 400, 600, 0, 200, 600, RADIUS);
	}

	private float x(int vertex) {
		return _leaf.getMesh().getPositions().get(vertex * 3);
	}

	private float z(int vertex) {
		return _leaf.getMesh().getPositions().get(vertex * 3 + 2);
	}

	private float u(int vertex) {
		return _leaf.getMesh().getUVs().get(vertex * 2);
	}

	/** Twice the signed area of face 0 on screen: positive when it shows its front. */
	private float frontOfFirstFace() {
		Mesh mesh = _leaf.getMesh();
		FloatBuffer p = mesh.getPositions();
		int a = mesh.getFaces().get(0) * 3, b = mesh.getFaces().get(1) * 3, c = mesh.getFaces().get(2) * 3;
		// The z of the cross product (b - a) x (c - a), with y up.
		return (p.get(b) - p.get(a)) * (p.get(c + 1) - p.get(a + 1)) - (p.get(c) - p.get(a)) * (p.get(b + 1) - p.get(a + 1));
	}

	@Test
	public void leafIsFlatUntilTheGrabbedPointMoves() {
		// Current point equal to the grabbed point: no drag.
		_leaf.updatePage(400, 300, 400, 300);
		for (int i = 0; i < _leaf.getMesh().getNumberOfVertices(); i++) {
			assertEquals(200 + u(i) * 200, x(i), 0.01);
			assertEquals(0, z(i), 0);
		}
		assertTrue(frontOfFirstFace() > 0);
	}

	@Test
	public void dragAcrossTheWholeWidthLaysTheLeafOnTheOtherHalf() {
		// Next: the right-half leaf, grabbed at the right edge, dragged to x 0.
		_leaf.updatePage(0, 300, 400, 300);
		for (int i = 0; i < _leaf.getMesh().getNumberOfVertices(); i++) {
			assertTrue(x(i) <= 200);
			if (u(i) == 1) {
				assertEquals(0, x(i), 0.01);
				assertEquals(2 * RADIUS, z(i), 0.01);
			}
		}
		// Lying back over, the face's winding reverses, so its back shows.
		assertTrue(frontOfFirstFace() < 0);

		// Prev: the leaf lies on the left half, grabbed at x 0, dragged to the right edge.
		_leaf.updatePage(400, 300, 0, 300);
		for (int i = 0; i < _leaf.getMesh().getNumberOfVertices(); i++) {
			assertTrue(x(i) >= 200);
			if (u(i) == 0) {
				assertEquals(400, x(i), 0.01);
			}
		}
	}

	@Test
	public void pointsBeyondTheFoldLineLeaveThePagePlane() {
		_leaf.updatePage(300, 300, 400, 300);
		// Drag 100: the line is at 300 + (100 - 229.3) / 2, about 235.3. The margin of 1 skips
		// vertices just past it, whose lift may be too small to register.
		float foldX = 300 + (100 - (float) Math.PI * RADIUS) / 2;
		for (int i = 0; i < _leaf.getMesh().getNumberOfVertices(); i++) {
			float flatX = 200 + u(i) * 200;
			if (flatX > foldX + 1) {
				assertTrue(z(i) > 0);
			} else if (flatX < foldX) {
				assertEquals(flatX, x(i), 0.01);
				assertEquals(0, z(i), 0);
			}
		}
	}
}
