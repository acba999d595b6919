/*
 * Combines a Camera's view matrix with an orthographic or perspective projection sized to the
 * viewport. One of the update methods must run before getMVPMatrix, because the projection array
 * starts all zero; each of them also resets the GL viewport and rebuilds the camera matrix.
 */
package com.dalsavex.gama.gles20renderer;

import android.opengl.GLES20;
import android.opengl.Matrix;

public class Scene {
	Camera _camera;
	private float[] _matProj;
	private float[] _matViewModel = new float[16];
	private float _near,_far;
	private int _width,_height;
	
	public Scene(Camera camera,int width,int height){
		_camera=camera;
		_matProj = new float[16];
		_width = width;
		_height = height;
		_near= 500;
		_far=2000;
	}
	
	public void updateOrtho(){
		_camera.update();
		GLES20.glViewport(0, 0, _width, _height);
		Matrix.orthoM(_matProj, 0,
				-_width/2, _width/2, 
				-_height/2, _height/2, 
				_near, _far);
	}
	
	public void updatePerspective(){
		_camera.update();
		GLES20.glViewport(0, 0, _width, _height);
		// The frustum half-extents are a quarter of the viewport at the near plane, so a 1000-wide
		// view spans -250 to 250 at depth 500.
		Matrix.frustumM(_matProj, 0, 
				-_width/4.0f, _width/4.0f,
				-_height/4.0f, _height/4.0f, 
				_near, _far);
	}
	
	/**
	 * The view-model product is kept apart from matMVP, because multiplyMM leaves its result
	 * undefined when the result overlaps an input.
	 */
	public void getMVPMatrix(float[] matMVP,float[] matModel){
		Matrix.multiplyMM(_matViewModel, 0,_camera.getViewMatrix(),0,matModel,0);
		Matrix.multiplyMM(matMVP, 0, _matProj, 0, _matViewModel, 0);
	}
	
	public int getWidth(){
		return _width;
	}
	
	public int getHeight(){
		return _height;
	}
}
