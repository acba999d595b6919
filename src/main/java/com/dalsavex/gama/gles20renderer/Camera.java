/*
 * Keeps eye, center and up vectors and a 16-float view matrix built from them by
 * Matrix.setLookAtM. By default the eye sits at z = -1000 looking at the origin with +Y up.
 * setLookAtM replaces all nine values and rebuilds the matrix, and getViewMatrix returns that same
 * array rather than a copy.
 */
package com.dalsavex.gama.gles20renderer;

import android.opengl.Matrix;

public class Camera{
	private float[] _matView;
	private float _eyeX,_eyeY,_eyeZ;
	private float _centerX,_centerY,_centerZ;
	private float _upX,_upY,_upZ;
	
	public Camera(){
		_matView=new float[16];
		_centerY=_centerX=_upX=_upZ=_eyeX=_eyeY=_centerZ=0.0f;
		_upY=1.0f;
		_eyeZ = -1000;
		update();
	}
	
	public void update(){
		Matrix.setLookAtM(_matView, 0, _eyeX, _eyeY, _eyeZ, 
				_centerX, _centerY, _centerZ, _upX, _upY, _upZ);
	}
	
	public void setLookAtM(float fEyeX,float fEyeY,float fEyeZ,
			float fCenterX,float fCenterY,float fCenterZ,
			float fUpX,float fUpY,float fUpZ){
		_eyeX=fEyeX;
		_eyeY=fEyeY;
		_eyeZ=fEyeZ;
		_centerX=fCenterX;
		_centerY=fCenterY;
		_centerZ=fCenterZ;
		_upX=fUpX;
		_upY=fUpY;
		_upZ=fUpZ;
		
		update();
	}
	
	public float[] getViewMatrix(){
		return _matView;
	}
}
