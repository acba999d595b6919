package com.dalsavex.fx3d.node;

import android.opengl.GLES20;

import com.dalsavex.fx3d.material.Material;
import com.dalsavex.fx3d.mesh.Mesh;
import com.dalsavex.fx3d.scene.SceneShader;

/**
 * The turning leaf of a page, hinged at the spine, curled round a cylinder so that the point
 * grabbed on its edge follows the finger. Its front shows the bottom material, its back the top
 * one (or the bottom one, by the back page mapping mode) with u mirrored.
 */
public class RenderNodePageTurn extends RenderNode {

	public static class Setting {
		/**
		 * Grid of the leaf's mesh: cells across and down.
		 */
		public int columns = 32;
		public int rows = 16;
	}

	/**
	 * Any mode other than 2 shows the bottom material on the back.
	 */
	private static final int MAPPING_BACKPAGE_NEXT_PAGE = 2;

	private final Setting _setting;
	private final Material _bottomMaterial = new Material();
	private final Material _topMaterial = new Material();
	private int _backPageMappingMode = MAPPING_BACKPAGE_NEXT_PAGE;
	private boolean _fadeVisible = true;

	private float _left;
	private float _top;
	private float _width;
	private float _height;
	private float _radius;
	private float _turnedLength;

	public RenderNodePageTurn(Setting setting) {
		_setting = setting;
	}

	public Material getBottomMaterial() {
		return _bottomMaterial;
	}

	public Material getTopMaterial() {
		return _topMaterial;
	}

	/**
	 * 1: the back shows the bottom material (the current page); 2: the top material (the next
	 * page).
	 */
	public void setBackPageMappingMode(int mode) {
		_backPageMappingMode = mode;
	}

	/**
	 * When visible, the leaf fades out as it is dragged across, clear at two page widths.
	 */
	public void setFadeVisible(boolean visible) {
		_fadeVisible = visible;
	}

	/**
	 * The leaf lies flat on [left, right], y-up from bottom to top, hinged at the spine x = left;
	 * radius is the curl's. A turn that starts left of the spine lays it on [left - width, left].
	 */
	public void setPageRect(float left, float right, float top, float bottom, float width, float height, float radius) {
		_left = left;
		_top = top;
		_width = width;
		_height = height;
		_radius = radius;

		int columns = _setting.columns;
		int rows = _setting.rows;
		Mesh mesh = new Mesh();
		mesh.setNumberOfVertices((columns + 1) * (rows + 1));
		mesh.setNumberOfFaces(columns * rows * 2);
		for (int row = 0; row <= rows; row++) {
			for (int column = 0; column <= columns; column++) {
				// u runs 0 to 1 left to right and v 0 to 1 top to bottom; the default 32 x 16 grid
				// has 33 * 17 = 561 vertices and 1024 triangles.
				mesh.setVertexUV(row * (columns + 1) + column, (float) column / columns, (float) row / rows);
			}
		}
		int face = 0;
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				int topLeft = row * (columns + 1) + column;
				int bottomLeft = topLeft + columns + 1;
				// With y up, top-left, bottom-left, bottom-right goes counter-clockwise, so the
				// flat leaf shows its front.
				mesh.setFaceVertices(face++, topLeft, bottomLeft, bottomLeft + 1);
				mesh.setFaceVertices(face++, bottomLeft + 1, topLeft + 1, topLeft);
			}
		}
		setMesh(mesh);
		// Current point equal to the start means no drag, so the leaf is laid flat.
		updatePage(right, top, right, top);
	}

	/**
	 * The point grabbed at (startX, startY) has been dragged to (curX, curY). The leaf folds over
	 * a line across the drag, half way along it less half the cylinder: points before the line
	 * stay flat, points within half the cylinder's turn wrap round it, and the rest lie back over
	 * at twice its radius.
	 */
	public void updatePage(float curX, float curY, float startX, float startY) {
		// Grabbed right of the spine, the leaf spans [left, left + width]; otherwise [left -
		// width, left].
		float leafLeft = startX > _left ? _left : _left - _width;
		float dragX = startX - curX;
		float dragY = startY - curY;
		_turnedLength = (float) Math.hypot(dragX, dragY);
		// No drag gives direction 0, so every distance is 0 and nothing folds; this also avoids 0
		// / 0.
		float directionX = _turnedLength == 0 ? 0 : dragX / _turnedLength;
		float directionY = _turnedLength == 0 ? 0 : dragY / _turnedLength;
		float halfTurn = (float) Math.PI * _radius;
		// This places the grabbed point exactly under the finger: it lies (L + PI*r) / 2 past the
		// line and shifts by L. With L 400 and r 73, the line is (400 - 229.3) / 2 = 85.3 past the
		// finger.
		float foldX = curX + directionX * (_turnedLength - halfTurn) / 2;
		float foldY = curY + directionY * (_turnedLength - halfTurn) / 2;

		Mesh mesh = getMesh();
		for (int i = 0; i < mesh.getNumberOfVertices(); i++) {
			float x = leafLeft + mesh.getUVs().get(i * 2) * _width;
			float y = _top - mesh.getUVs().get(i * 2 + 1) * _height;
			float z = 0;
			float distance = (x - foldX) * directionX + (y - foldY) * directionY;
			if (distance > 0) {
				float shift;
				if (distance < halfTurn) {
					// A point rolled distance d round the cylinder sits at angle d / r: its
					// advance along the drag is r*sin and its height r*(1 - cos). At d = PI*r this
					// gives shift PI*r and z 2r, meeting the flat branch.
					shift = distance - _radius * (float) Math.sin(distance / _radius);
					z = _radius * (1 - (float) Math.cos(distance / _radius));
				} else {
					// Past the half turn the leaf runs back flat at height 2r, ending at fold +
					// PI*r - d along the drag.
					shift = 2 * distance - halfTurn;
					z = 2 * _radius;
				}
				x -= directionX * shift;
				y -= directionY * shift;
			}
			mesh.setVertexPosition(i, x, y, z);
		}
	}

	@Override
	protected void draw(Mesh mesh, float[] matrix) {
		// Alpha falls linearly with drag length: one page width gives 0.5, two or more give 0.
		float alphaScale = _fadeVisible ? Math.max(0, 1 - _turnedLength / (2 * _width)) : 1;
		// Culling is forced on so each side draws once: the first pass culls back faces, the
		// second front faces, showing the back material with u mirrored.
		setGLState(GLES20.GL_CULL_FACE, true);
		GLES20.glCullFace(GLES20.GL_BACK);
		SceneShader.draw(mesh, _bottomMaterial, matrix, false, alphaScale);
		GLES20.glCullFace(GLES20.GL_FRONT);
		Material backMaterial = _backPageMappingMode == MAPPING_BACKPAGE_NEXT_PAGE ? _topMaterial : _bottomMaterial;
		SceneShader.draw(mesh, backMaterial, matrix, true, alphaScale);
	}
}
