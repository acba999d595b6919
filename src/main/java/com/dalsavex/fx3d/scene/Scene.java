package com.dalsavex.fx3d.scene;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dalsavex.fx3d.Global;
import com.dalsavex.fx3d.camera.Camera;
import com.dalsavex.fx3d.node.RenderNode;

/**
 * A camera and a tree of nodes, drawn on the draw thread. It does not clear the surface.
 */
public class Scene {
	private Camera _camera;
	private RenderNode _rootNode;
	private final float[] _viewProjection = new float[16];

	public void setCamera(Camera camera) {
		_camera = camera;
	}

	public void setRenderNode(RenderNode rootNode) {
		_rootNode = rootNode;
	}

	/**
	 * The motions pass 3, drawing in tree order, so that draw order decides what covers what. It
	 * is the only order there is, so the method changes nothing.
	 */
	public void setSortMethod(int sortMethod) {
	}

	public void render() {
		// Read each frame, so a new surface size applies at the next render.
		GLES20.glViewport(0, 0, Global.getSurfaceWidth(), Global.getSurfaceHeight());
		// Blending with source alpha is what makes the material alpha and the page fade show; with
		// no sorting, tree order decides what covers what.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// Projection * view, so the view acts first; the camera must be set before render.
		Matrix.multiplyMM(_viewProjection, 0, _camera.getProjectionMatrix(), 0, _camera.getViewMatrix(), 0);
		if (_rootNode != null) {
			_rootNode.render(_viewProjection);
		}
	}
}
