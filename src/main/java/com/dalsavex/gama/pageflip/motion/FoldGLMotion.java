/*
 * Draws a page flip as a fold in a small 3D scene, splitting the current and next page bitmaps
 * into left and right halves on separate quads, with one extra quad for a fold shadow and one for
 * a dim overlay. Touch callbacks turn horizontal drags into a fold angle between 0 and 180
 * degrees, and onUp starts an animator toward 0 or 180 depending on how far the finger travelled.
 * Each draw call steps that animator while a release is pending, then, under the object lock,
 * restacks the quads, rebuilds their matrices and sets the overlay alphas before rendering. Once
 * the animator stops, endMotion runs after that frame is drawn. The camera distance and the page
 * quad sizes come from setCanvasSize; until it runs, the page quads keep their 100 by 100 starting
 * geometry.
 */
package com.dalsavex.gama.pageflip.motion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;

import com.dalsavex.fx3d.Global;
import com.dalsavex.fx3d.camera.Camera;
import com.dalsavex.fx3d.geom.Matrix3D;
import com.dalsavex.fx3d.geom.Vector3;
import com.dalsavex.fx3d.material.Material;
import com.dalsavex.fx3d.mesh.Mesh;
import com.dalsavex.fx3d.node.RenderNode;
import com.dalsavex.fx3d.scene.Scene;
import com.dalsavex.fx3d.texture.Texture;
import com.dalsavex.gama.pageflip.utils.FloatValueAnimator;
import com.dalsavex.gama.pageflip.views.PageFlipView;

public class FoldGLMotion extends AbsMotion {

	/**
	 * Vertical field of view in degrees, converted to radians for the projection and also fed to
	 * getFitDistanceFromCamera.
	 */
	private static final float FOV_Y = 30.f;	
	private static final float NEAR = .1f;
	private static final float FAR = 4000.f;	
	private static final Vector3 ROTATE_AXIS = new Vector3(0.f,-1.f, 0.f);	
	private static final float PI = (float) Math.PI;	
	/**
	 * These alpha ranges extend past 0..1 (dim up to 1.2, shadow down to -0.2), so both overlays
	 * reach the range limits for part of the fold rather than only at its ends.
	 */
	private static final float DIM_MAX_ALPHA = 1.2f;
	private static final float DIM_MIN_ALPHA = 0.f;
	private static final float SHADOW_MAX_ALPHA = .6f;
	private static final float SHADOW_MIN_ALPHA = -.2f;
	
	private int _width;
	private int _height;
	
	/**
	 * Set by getFlipDirection and reset to None in onDown. It picks the stacking order, the
	 * matrices and the release threshold.
	 */
	private PageFlipDirection _flickDirection = PageFlipDirection.None;
	
	/**
	 * Current fold angle, kept within 0..180 by calculateDegree. It is written by onScroll and by
	 * the animator step under this object's lock.
	 */
	private float _rotateDegree;
	/**
	 * Angle used by the last matrix update. The release animation starts here so it continues from
	 * what is on screen.
	 */
	private float _lastRenderedDegree;

	/**
	 * True between a release and the animator finishing; while set, draw advances the animation
	 * each frame.
	 */
	private boolean _endFlipMotion;
	
	private Scene _scene;
	private Camera _camera;
	
	private RenderNode _rootNode;
	private RenderNode _curPageLeftNode;
	private RenderNode _nextPageLeftNode;
	private RenderNode _curPageRightNode;
	private RenderNode _nextPageRightNode;
	
	private RenderNode _foldingShadowNode;
	private RenderNode _foldingDimNode;

	private final FloatValueAnimator _floatValueAnimator = new FloatValueAnimator();
	
	public FoldGLMotion(Context context, PageFlipView view) {
		super(context, view);
		
		// set maximum texture memory size 100M
		Global.setMaxMemorySize(100 * 1024 * 1024); 
		init();
	}
	
	/**
	 * Each page is shown by two quads sharing one bitmap: left quads sample u 0..0.5 and right
	 * quads u 0.5..1. The child order set here is replaced on the first draw by
	 * updateRenderingOrder.
	 */
	private void init() {
		_rotateDegree = 0.f;		
		_scene = new Scene();
		_scene.setSortMethod(3);
		
		_camera = new Camera();
		_scene.setCamera(_camera);
		
		_rootNode = new RenderNode();
		_rootNode.setVisible(true);
		_rootNode.setCullFace(true);
		_scene.setRenderNode(_rootNode);
		
		_curPageLeftNode = createLeftAlignedRenderNode(0.f, .5f);
		_curPageRightNode = createLeftAlignedRenderNode(.5f, 1.f);
		
		_nextPageLeftNode = createLeftAlignedRenderNode(0.f, .5f);
		_nextPageRightNode = createLeftAlignedRenderNode(.5f, 1.f);
		
		// The shadow quad takes its size from the decoded bitmap's pixels and is not resized in
		// setCanvasSize.
		Bitmap shadowBitmap = BitmapFactory.decodeByteArray(FoldMotionRes.SHADOW_IMAGE_DATA, 0, FoldMotionRes.SHADOW_IMAGE_DATA.length);					
		_foldingShadowNode = createLeftAlignedRenderNode(0.f, 1.f);
		_foldingShadowNode.getMaterial().setTexture(new Texture(shadowBitmap));
		updateRenderNodeSize(_foldingShadowNode, shadowBitmap.getWidth(), shadowBitmap.getHeight());

		_foldingDimNode = createLeftAlignedRenderNode(0.f, 1.f);
		// Starting colour only; updateShadowAlpha overwrites the alpha every frame.
		_foldingDimNode.getMaterial().setColor(0.f, 0.f, 0.f, 0.5f);

		_rootNode.addChild(_nextPageRightNode);
		_rootNode.addChild(_curPageLeftNode);
		
		_rootNode.addChild(_curPageRightNode);
		_rootNode.addChild(_nextPageLeftNode);
				
		_rootNode.addChild(_foldingShadowNode);
		_rootNode.addChild(_foldingDimNode);
	}
	
	@Override
	public void setCanvasSize(int width, int height) {
		// The surface size is passed on at every call, but camera and geometry are rebuilt only
		// when the size changes.
		Global.setSurfaceSize(width, height);
		
		if(_width == width && _height == height) {
			return;
		}
		
		_width = width;
		_height = height;
		
		int halfWidth = width / 2;
	    
	    float aspectRatio = (float) width / height;
	    // With a 30 degree field of view and height 1000, the distance is about 1000 / (2 * tan
	    // 15°) ≈ 1866, so a z = 0 plane of that height fills the view exactly.
	    float distance = getFitDistanceFromCamera(FOV_Y, _width, _height);
		
	    _camera.projectionPerspectiveFovRH(FOV_Y*PI/180.f, aspectRatio, NEAR, FAR);   
	    _camera.viewLookAtRH(new Vector3(0.f, 0.f, distance), new Vector3(0.f, 0.f, 0.f), new Vector3(0.f, 1.f, 0.f));
	    
	    updateRenderNodeSize(_curPageLeftNode, halfWidth, _height);
	    updateRenderNodeSize(_nextPageRightNode, halfWidth, _height);
	    updateRenderNodeSize(_curPageRightNode, halfWidth, _height);
	    updateRenderNodeSize(_nextPageLeftNode, halfWidth, _height);
	   
	    updateRenderNodeSize(_foldingDimNode, halfWidth, _height);
	}
	
	@Override
	public void onDestoryed() {
		// release gl resources before destroying gl surface 
		Global.freeGLResources();		
	}
	
	@Override
	public void draw() {
		// The animator is stepped before the matrices are built so this frame already shows the
		// new angle. endMotion is deferred until after render so the final angle is drawn once.
		boolean flagEnd = false;
		if(_endFlipMotion) {
			flagEnd = endFlipMotion();
		}
		
		synchronized (this) {
			updateRenderingOrder();
			updateRenderNodeMatrix();
			updateShadowAlpha();
		}
		
		_scene.render();
		
		if(flagEnd) {
			endMotion();
		}
	}
	
	@Override
	public void setCurPage(Bitmap bitmap) {
		// A null bitmap leaves the previous textures in place.
		if(bitmap == null) {
			return;
		}
		updateTextureOfRenderNode(_curPageLeftNode, bitmap);
		updateTextureOfRenderNode(_curPageRightNode, bitmap);
	}
	
	@Override
	public void setNextPage(Bitmap bitmap) {
		if(bitmap == null) {
			return;
		}
		
		updateTextureOfRenderNode(_nextPageLeftNode, bitmap);
		updateTextureOfRenderNode(_nextPageRightNode, bitmap);
	}
	
	/**
	 * Disposes the node's old texture before giving it a new one from the bitmap, so repeated page
	 * changes do not keep stale textures alive.
	 */
	private void updateTextureOfRenderNode(RenderNode node, Bitmap bitmap) {
		Material material = node.getMaterial();
		Texture tex = material.getTexture();
		if(tex != null) {
			tex.dispose();
		}
		material.setTexture(new Texture(bitmap));
	}
	
	@Override
	public void endMotion() {
		// Clearing the pending flag stops draw from stepping the animator again.
		_lastRenderedDegree = 0.f;		
		_endFlipMotion = false;
		endPageMotion();
	}
	
	/**
	 * Advances the animator one step, copies its value into the fold angle, and returns true once
	 * the animator has stopped running.
	 */
	private boolean endFlipMotion() {
		boolean flagEnd = false;
		
		synchronized (this) {
			 _floatValueAnimator.updateAnimationValue();
			_rotateDegree = _floatValueAnimator.getLastAnimationValue();
			flagEnd = !_floatValueAnimator.isRunning();
		}
		
		return flagEnd;
	}
	
	private final Point _touchDownPos = new Point();
	
	@Override
	public void onDown(MotionEvent e) {
		_flickDirection = PageFlipDirection.None;
		_rotateDegree = 0;
		// The touch-down x is kept as an int so onUp can measure total travel.
		_touchDownPos.x = (int)e.getX();
		_touchDownPos.y = (int)e.getY();		
	}	
	
	@Override
	public PageFlipDirection getFlipDirection(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// A zero distanceX keeps the previous direction instead of resetting it.
		if(distanceX > 0) {
			_flickDirection = PageFlipDirection.Next;
		} else if(distanceX < 0) {
			_flickDirection = PageFlipDirection.Prev;
		} 
		return _flickDirection;
	}
		
	@Override
	public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		synchronized (this) {
			// Each scroll pixel moves the fold by a quarter of a degree; for example, Next with
			// distanceX 20 adds 5 degrees.
			_rotateDegree = calculateDegree(_rotateDegree, distanceX);
		}
	}
	
	@Override
	public boolean onUp(MotionEvent e, float flingVelocityX, float flingVelocityY) {
		boolean prepareFoldingAnimation; 
		
		synchronized (this) {
			int touchUpXPos = (int)e.getX();
			if(flingVelocityX != 0) {
				// Projects the release point forward by velocity times the flick duration in
				// seconds. A velocity of -2000 px/s with a 300 ms duration shifts it by -600 px,
				// and the compound assignment truncates the result back to int.
				touchUpXPos += flingVelocityX * (getFlickAnimationDuration() / 1000.0);
			}
			int movedPosition = touchUpXPos - _touchDownPos.x;			
			prepareFoldingAnimation = prepareFoldingAnimation(movedPosition);			
		}
		
		return prepareFoldingAnimation;
	}	
	
	/**
	 * The quad is 100 by 100 units, centred vertically, with its left edge at x = 0, so rotating
	 * about the Y axis pivots it on that edge, which is the spine. V runs 0 at the top to 1 at the
	 * bottom. The triangles 0-2-3 and 3-1-0 wind counterclockwise as seen from +z, where the
	 * camera sits.
	 */
	private RenderNode createLeftAlignedRenderNode(float minu, float maxu) {
		RenderNode node = new RenderNode();
		node.setVisible(true);
		node.setDepthTest(false);
		node.setCullFace(true);
		node.setMatrix(new Matrix3D());
		node.setMaterial(new Material());
		
		Mesh mesh = new Mesh();
		node.setMesh(mesh);
		mesh.setNumberOfVertices(4);
		
		mesh.setVertexPosition(0, 0.f, 50.f, 0.f);
		mesh.setVertexUV(0, minu, 0.f);
		
		mesh.setVertexPosition(1, 100.f, 50.f, 0.f);
		mesh.setVertexUV(1, maxu, 0.f);
		
		mesh.setVertexPosition(2, 0.f, -50.f, 0.f);
		mesh.setVertexUV(2, minu, 1.f);
		
		mesh.setVertexPosition(3, 100.f, -50.f, 0.f);
		mesh.setVertexUV(3, maxu, 1.f);	
		
		mesh.setNumberOfFaces(2);
		mesh.setFaceVertices(0, 0, 2, 3);
		mesh.setFaceVertices(1, 3, 1, 0);
		
		return node;
	}
	
	private void updateRenderNodeSize(RenderNode node, int width, int height) {
		Mesh mesh = node.getMesh();
		// Integer halving: a height of 1001 gives a half-height of 500.
		int halfHeight = height / 2;
		
		mesh.setVertexPosition(0, 0.f, halfHeight, 0.f);
		mesh.setVertexPosition(1, width, halfHeight, 0.f);
		mesh.setVertexPosition(2, 0.f, -halfHeight, 0.f);
		mesh.setVertexPosition(3, width, -halfHeight, 0.f);
	}
	
    public static float getFitDistanceFromCamera(float fovyDegree, float width, float height) {
    	float fovyRad = PI / 180 * fovyDegree; // convert to radian
        float tan_fovy = (float) Math.tan(fovyRad * 0.5f);  // 0.5*fovy
        // This reduces to height / (2 * tan(fovy / 2)), so the width cancels out.
        float distance = (width / 2.f) / ((width / height ) * tan_fovy);
        
        return distance;
    }
	
	private float calculateDegree(float curRotateDegree, float distanceX) {
		float resultDegree = curRotateDegree;
		
        if(_flickDirection == PageFlipDirection.Next) {
        	resultDegree += distanceX / 4; 
        } else if(_flickDirection == PageFlipDirection.Prev) {
        	resultDegree -= distanceX / 4;
        }           	
    	
    	// keep the fold angle within 0..180 degrees
    	resultDegree %= 360;
    	
    	if(resultDegree < 0.f) {
    		resultDegree = 0.f;
    	}
    	
    	if(resultDegree > 180.f) {
    		resultDegree = 180.f;
    	}

		return resultDegree; 
	}
	
	private void removeChildRenderNodes(RenderNode node) {
		int childCount = node.getChildCount();
		// Removing from the last index down keeps the indices of children not yet visited
		// unchanged.
		for(int i= childCount - 1; i >= 0; i--) {
			node.removeChild(node.getChild(i));
		}
	}
	
	/**
	 * Page quads have depth testing turned off, so the order they are added decides which one
	 * covers which. Static halves go first, then the dim overlay, then the two moving halves,
	 * swapped at 90 degrees so the half facing the viewer ends up on top, and finally the shadow.
	 * With direction None, the root is left with no children.
	 */
	private void updateRenderingOrder() {			
		removeChildRenderNodes(_rootNode);
				
		if(_flickDirection == PageFlipDirection.Prev) {
			_rootNode.addChild(_nextPageLeftNode);
			_rootNode.addChild(_curPageRightNode);
			_rootNode.addChild(_foldingDimNode);
			
			if(_rotateDegree < 90.f) {
				_rootNode.addChild(_nextPageRightNode);
				_rootNode.addChild(_curPageLeftNode);
			} else {
				_rootNode.addChild(_curPageLeftNode);
				_rootNode.addChild(_nextPageRightNode);
			}
			_rootNode.addChild(_foldingShadowNode);
		} else if(_flickDirection == PageFlipDirection.Next) {
			_rootNode.addChild(_nextPageRightNode);
			_rootNode.addChild(_curPageLeftNode);
			_rootNode.addChild(_foldingDimNode);
			
			if(_rotateDegree < 90.f) {
				_rootNode.addChild(_nextPageLeftNode);
				_rootNode.addChild(_curPageRightNode);
			} else {
				_rootNode.addChild(_curPageRightNode);
				_rootNode.addChild(_nextPageLeftNode);
			}
			_rootNode.addChild(_foldingShadowNode);
		}
	}
	
	private void updateRenderNodeMatrix() {	
		final Matrix3D curPageLeftMat = _curPageLeftNode.getMatrix();
		final Matrix3D nextPageLeftMat = _nextPageLeftNode.getMatrix();
		final Matrix3D curPageRightMat = _curPageRightNode.getMatrix();
		final Matrix3D nextPageRightMat = _nextPageRightNode.getMatrix();	
		
		final Matrix3D foldingShadowMat = _foldingShadowNode.getMatrix();
		final Matrix3D foldingDimMat = _foldingDimNode.getMatrix();

		// Matrices are reset and rebuilt only while a direction is set; otherwise they keep their
		// last values.
		if(_flickDirection != PageFlipDirection.None) {
			curPageLeftMat.identity();
			nextPageLeftMat.identity();
			
			curPageRightMat.identity();
			nextPageRightMat.identity();
			
			foldingShadowMat.identity();
			foldingDimMat.identity();
		}
		
        if(_flickDirection == PageFlipDirection.Prev) {        								
			// Prev folds the left half the opposite way by using 360 minus the angle, after first
			// moving it to x -width/2..0.
			curPageLeftMat.prependRotation(ROTATE_AXIS, PI / 180.f * (360.f - _rotateDegree));
			curPageLeftMat.prependTranslation(-_width / 2, 0.f, 0.f);
	
			nextPageRightMat.prependRotation(ROTATE_AXIS, PI / 180.f * (360.f - _rotateDegree));
			nextPageRightMat.prependTranslation(-_width / 2, 0.f, 0.f);
			
			// The three steps translate, turn 180 degrees and translate back, mirroring the half
			// about x = width/4 so it starts face down under the moving current half and turns
			// with it.
			nextPageRightMat.prependTranslation(_width / 4, 0.f, 0.f);
			nextPageRightMat.prependRotation(ROTATE_AXIS, PI);		
			nextPageRightMat.prependTranslation(-_width / 4, 0.f, 0.f);
			
			// The small negative z offsets push the static halves behind the folding ones.
			nextPageLeftMat.prependTranslation(-_width / 2, 0.f, -0.2f);
			curPageRightMat.prependTranslation(0.f, 0.f, -0.2f);
			
			if(_rotateDegree < 90.f) {					
				foldingDimMat.prependTranslation(-_width / 2, 0.f, -0.1f);
				
				// The shadow follows whichever moving half is facing up. On the left side it is
				// shifted by width/2 and turned 180 degrees about Z so it mirrors onto that half.
				foldingShadowMat.prepend(curPageLeftMat);				
				foldingShadowMat.prependTranslation(_width / 2, 0.f, 0.1f);
				foldingShadowMat.prependRotation(new Vector3(0.f, 0.f, 1.f), PI);
			} else {
				foldingDimMat.prependTranslation(0.f, 0.f, -0.1f);
				
				foldingShadowMat.prepend(nextPageRightMat);
				foldingShadowMat.prependTranslation(0.f, 0.f, 0.1f);
			}	 
		} else if(_flickDirection == PageFlipDirection.Next) {			
			curPageRightMat.prependRotation(ROTATE_AXIS, PI / 180.f * _rotateDegree);

			nextPageLeftMat.prependRotation(ROTATE_AXIS, PI / 180.f * _rotateDegree);
			
			// Same mirroring as for Prev: the next page's left half starts face down on the back
			// of the current right half and lands face up on the left at 180 degrees.
			nextPageLeftMat.prependTranslation(_width / 4, 0.f, 0.f);
			nextPageLeftMat.prependRotation(ROTATE_AXIS, PI);
			nextPageLeftMat.prependTranslation(-_width / 4, 0.f, 0.f);

			curPageLeftMat.prependTranslation(-_width / 2, 0.f, -1.0f);
			nextPageRightMat.prependTranslation(0.f, 0.f, -1.0f);
			
			if(_rotateDegree < 90.f) {
				// Below 90 degrees the dim quad covers the right side, which is being uncovered;
				// from 90 degrees on it moves to the left side, which is being covered.
				foldingDimMat.prependTranslation(0.f, 0.f, -0.1f);
				
				foldingShadowMat.prepend(curPageRightMat);
				foldingShadowMat.prependTranslation(0.f, 0.f, 0.1f);
			} else{	
				foldingDimMat.prependTranslation(-_width / 2, 0.f, -0.1f);
				
				foldingShadowMat.prepend(nextPageLeftMat);
				foldingShadowMat.prependTranslation(_width / 2, 0.f, 0.1f);
				foldingShadowMat.prependRotation(new Vector3(0.f, 0.f, 1.f), PI);
			}
		} else {
			Log.e("eee", "direction is Nothing");
		}
        
        // Recorded so that a release starts the animation from this drawn angle.
        _lastRenderedDegree = _rotateDegree;
	}
	
	private void updateShadowAlpha() {
	   	// At 90 degrees delta is 0, giving dim 0 and shadow 0.6. At 45 degrees it gives dim 0.6
	   	// and shadow 0.2. At 0 or 180 degrees it gives dim 1.2 and shadow -0.2.
	   	float delta = Math.abs(90.f - _rotateDegree);
	   	float dimAlpha = DIM_MIN_ALPHA + (DIM_MAX_ALPHA - DIM_MIN_ALPHA) * (delta / 90.f);
	   	float shadowAlpha = SHADOW_MIN_ALPHA + (SHADOW_MAX_ALPHA - SHADOW_MIN_ALPHA) * ((90.f - delta) / 90.f);
	   	   	
	   	_foldingDimNode.getMaterial().setColor(0.f, 0.f, 0.f, dimAlpha);
	   	_foldingShadowNode.getMaterial().setColor(1.f, 1.f, 1.f, shadowAlpha);
	}
	
	private boolean prepareFoldingAnimation(int movedPosition) {
		boolean changePage = false;
		
		if(_flickDirection == PageFlipDirection.Next) {
			// The page turns only if the travel passes a quarter of the width. For Next with width
			// 1080, the threshold is -270, so a travel of -300 turns the page and -200 springs
			// back.
			int basePosition = -_width / 4;									
			if(movedPosition < basePosition) {
				changePage = true;
			}
		} else if(_flickDirection == PageFlipDirection.Prev) {
			int basePosition = _width / 4;
			if(movedPosition > basePosition) {
				changePage = true;
			}
		}
			
		// When the page does not turn, including when the direction is None, the fold animates
		// back to 0.
		float animationToValue = 0.f;
		if(changePage) {
			animationToValue = 180.f;
		}

		_floatValueAnimator.setAnimationParams(_lastRenderedDegree, animationToValue);
		_floatValueAnimator.setAnimationDuration(getFlickAnimationDuration());
		_floatValueAnimator.requestStartAnimation();
						
		// Setting the flag hands the animation to draw, which steps it every frame until it stops.
		_endFlipMotion = true;
		
		return changePage;
	}
}
