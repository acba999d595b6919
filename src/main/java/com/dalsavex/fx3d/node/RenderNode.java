package com.dalsavex.fx3d.node;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dalsavex.fx3d.geom.Matrix3D;
import com.dalsavex.fx3d.material.Material;
import com.dalsavex.fx3d.mesh.Mesh;
import com.dalsavex.fx3d.scene.SceneShader;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the scene tree: its mesh drawn with its material under its matrix, which applies
 * under its parent's. A node is drawn before its children, and children in the order added; a
 * node without a mesh draws only its children.
 */
public class RenderNode {
	private boolean _visible = true;
	private boolean _cullFace;
	private boolean _depthTest;
	/**
	 * setMatrix keeps the given reference, so later changes to that Matrix3D show in the next
	 * frame.
	 */
	private Matrix3D _matrix = new Matrix3D();
	private Material _material = new Material();
	private Mesh _mesh;
	private final List<RenderNode> _children = new ArrayList<RenderNode>();
	// Model to clip space for the frame being drawn; kept to spare an allocation each frame.
	private final float[] _worldMatrix = new float[16];

	public void setVisible(boolean visible) {
		_visible = visible;
	}

	/**
	 * Back faces, those wound clockwise on screen, are not drawn.
	 */
	public void setCullFace(boolean cullFace) {
		_cullFace = cullFace;
	}

	public void setDepthTest(boolean depthTest) {
		_depthTest = depthTest;
	}

	public Matrix3D getMatrix() {
		return _matrix;
	}

	public void setMatrix(Matrix3D matrix) {
		_matrix = matrix;
	}

	public Material getMaterial() {
		return _material;
	}

	public void setMaterial(Material material) {
		_material = material;
	}

	public Mesh getMesh() {
		return _mesh;
	}

	public void setMesh(Mesh mesh) {
		_mesh = mesh;
	}

	public void addChild(RenderNode child) {
		_children.add(child);
	}

	public void removeChild(RenderNode child) {
		_children.remove(child);
	}

	public RenderNode getChild(int index) {
		return _children.get(index);
	}

	public int getChildCount() {
		return _children.size();
	}

	/**
	 * Draws this node and its children; parentMatrix takes model space of the parent to clip
	 * space.
	 */
	public void render(float[] parentMatrix) {
		// Hiding a node hides its whole subtree.
		if (!_visible) {
			return;
		}
		// World = parent * local, so this node's matrix acts on the vertices first, then its
		// parents'.
		Matrix.multiplyMM(_worldMatrix, 0, parentMatrix, 0, _matrix.getRawData(), 0);
		if (_mesh != null) {
			// Set only for nodes with a mesh; a node without one leaves the state of the previous
			// draw.
			setGLState(GLES20.GL_DEPTH_TEST, _depthTest);
			draw(_mesh, _worldMatrix);
		}
		for (RenderNode child : _children) {
			child.render(_worldMatrix);
		}
	}

	protected void draw(Mesh mesh, float[] matrix) {
		setGLState(GLES20.GL_CULL_FACE, _cullFace);
		// Set each time because RenderNodePageTurn leaves GL_FRONT selected.
		GLES20.glCullFace(GLES20.GL_BACK);
		SceneShader.draw(mesh, _material, matrix, false, 1.0f);
	}

	protected static void setGLState(int capability, boolean enabled) {
		if (enabled) {
			GLES20.glEnable(capability);
		} else {
			GLES20.glDisable(capability);
		}
	}
}
