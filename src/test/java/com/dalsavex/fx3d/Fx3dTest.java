/*
 * Robolectric tests of transform order and of the texture lifecycle. One pushes single points
 * through Matrix3D and Matrix2D to check that the transform prepended last acts first. The other
 * draws textured triangles and reads texture IDs across first draw, freeing, eviction under a
 * one-texture budget and dispose.
 */
package com.dalsavex.fx3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.dalsavex.fx3d.camera.Camera;
import com.dalsavex.fx3d.geom.Matrix2D;
import com.dalsavex.fx3d.geom.Matrix3D;
import com.dalsavex.fx3d.geom.Vector3;
import com.dalsavex.fx3d.mesh.Mesh;
import com.dalsavex.fx3d.node.RenderNode;
import com.dalsavex.fx3d.scene.Scene;
import com.dalsavex.fx3d.texture.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Fx3dTest {
	private static final float PI = (float) Math.PI;

	/**
	 * w = 1 so translations apply; only the x of the result is kept.
	 */
	private static float transformedX(Matrix3D matrix, float x) {
		float[] result = new float[4];
		Matrix.multiplyMV(result, 0, matrix.getRawData(), 0, new float[] {x, 0, 0, 1}, 0);
		return result[0];
	}

	/** The fold's Prev left half: rotation prepended first, translation after, acts on vertices first. */
	private static Matrix3D prevLeftHalf(float degree, float width) {
		Matrix3D matrix = new Matrix3D();
		matrix.prependRotation(new Vector3(0, -1, 0), PI / 180 * (360 - degree));
		matrix.prependTranslation(-width / 2, 0, 0);
		return matrix;
	}

	@Test
	public void prependActsOnTheVerticesFirst() {
		// Degree 0 rotates by 360, the identity, so x 0 goes to 0 - 400 = -400 and x 400 to 0.
		Matrix3D flat = prevLeftHalf(0, 800);
		assertEquals(-400, transformedX(flat, 0), 0.01);
		assertEquals(0, transformedX(flat, 400), 0.01);
		// A 180 rotation about y maps x to -x: 0 - 400 = -400 becomes 400, and 400 - 400 = 0 stays
		// 0.
		Matrix3D turned = prevLeftHalf(180, 800);
		assertEquals(400, transformedX(turned, 0), 0.01);
		assertEquals(0, transformedX(turned, 400), 0.01);

		Matrix3D shadow = new Matrix3D();
		shadow.prepend(turned);
		// The translation acts first: 0 + 100 = 100, then 100 - 400 = -300, turned to 300.
		shadow.prependTranslation(100, 0, 0);
		assertEquals(300, transformedX(shadow, 0), 0.01);

		// The page curl's TurnToNext current page: its right half.
		Matrix2D uv = new Matrix2D();
		// Scale acts first: u' = 0.5 * u + 0.5, so u 0 gives 0.5 and u 1 gives 1; m[0] is the
		// scale and m[6] the offset.
		uv.prependTranslation(0.5f, 0);
		uv.prependScale(0.5f, 1);
		float[] m = uv.getRawData();
		assertEquals(0.5f, m[0] * 0 + m[6], 0.0001);
		assertEquals(1f, m[0] * 1 + m[6], 0.0001);
	}

	private static RenderNode texturedQuad(Texture texture) {
		RenderNode node = new RenderNode();
		Mesh mesh = new Mesh();
		// Vertex 0 keeps the zeroed start of the direct buffer, so the triangle is (0,0), (1,0),
		// (0,1).
		mesh.setNumberOfVertices(3);
		mesh.setVertexPosition(1, 1, 0, 0);
		mesh.setVertexPosition(2, 0, 1, 0);
		mesh.setNumberOfFaces(1);
		mesh.setFaceVertices(0, 0, 1, 2);
		node.setMesh(mesh);
		node.getMaterial().setTexture(texture);
		return node;
	}

	@Test
	public void texturesAreMadeWhenDrawnAndAgainAfterBeingFreed() {
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		Texture first = new Texture(bitmap);
		Texture second = new Texture(bitmap);
		RenderNode root = new RenderNode();
		root.addChild(texturedQuad(first));
		Scene scene = new Scene();
		scene.setCamera(new Camera());
		scene.setRenderNode(root);
		Global.setSurfaceSize(64, 64);

		assertEquals(0, first.getTextureID());
		scene.render();
		assertNotEquals(0, first.getTextureID());
		Global.freeGLResources();
		assertEquals(0, first.getTextureID());
		scene.render();
		assertNotEquals(0, first.getTextureID());

		// A budget of one texture frees the one drawn least recently.
		Global.setMaxMemorySize(bitmap.getByteCount());
		try {
			root.addChild(texturedQuad(second));
			// Uploading the second texture puts two bitmaps' bytes over the budget, so the first,
			// drawn least recently, is released.
			scene.render();
			assertEquals(0, first.getTextureID());
			assertNotEquals(0, second.getTextureID());
		} finally {
			// The budget is static and outlives this test, so it is set back here.
			Global.setMaxMemorySize(100 * 1024 * 1024);
			Global.freeGLResources();
		}

		second.dispose();
		second.dispose();
		// With its bitmap gone, bind returns false and the triangle draws untextured, so no ID is
		// made.
		scene.render();
		assertEquals(0, second.getTextureID());
	}
}
