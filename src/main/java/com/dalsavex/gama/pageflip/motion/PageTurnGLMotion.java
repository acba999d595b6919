/*
 * Drives a page turn across a two-half spread drawn with the fx3d scene graph: touch callbacks
 * move an effect point, and draw() hands that point to a curling page node and renders the scene.
 * Input methods and draw() share the effect, touch-down and animation points and the invalidation
 * and ending flags under this object's monitor, while rendering itself runs outside the lock.
 * setCanvasSize must build the scene before the page setters run, and a gesture relies on onDown,
 * then getFlipDirection, then onScroll calls and onUp. After onUp, each draw() steps a
 * decelerating animation toward an edge and calls endMotion once it stops. Positions are y-up,
 * with x from 0 to the width and y from 0 at the bottom to the height at the top.
 */
package com.dalsavex.gama.pageflip.motion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.dalsavex.fx3d.Global;
import com.dalsavex.fx3d.camera.Camera;
import com.dalsavex.fx3d.geom.Matrix2D;
import com.dalsavex.fx3d.geom.Matrix3D;
import com.dalsavex.fx3d.geom.Vector3;
import com.dalsavex.fx3d.material.Material;
import com.dalsavex.fx3d.mesh.Mesh;
import com.dalsavex.fx3d.node.RenderNode;
import com.dalsavex.fx3d.node.RenderNodePageTurn;
import com.dalsavex.fx3d.scene.Scene;
import com.dalsavex.fx3d.texture.Texture;
import com.dalsavex.gama.pageflip.utils.FloatValueAnimator;
import com.dalsavex.gama.pageflip.views.PageFlipView;

public class PageTurnGLMotion extends AbsMotion {
	private static final String TAG = "PageTurnGLMotion";
	
	private static final boolean DEBUG = true;
	/**
	 * Depth at which updateMotionlessRenderNodePositions places both motionless quads, behind the
	 * z = 0 plane.
	 */
	private static final float Z_DEPTH_OFFSET = -5.0f;
	/**
	 * Radius passed to the page-turn node together with the page rect.
	 */
	private static final int EFFECT_RADIUS = 73;
	/**
	 * Back-page mapping codes for RenderNodePageTurn; createPageTurnRenderNode applies
	 * MAPPING_BACKPAGE_NEXT_PAGE.
	 */
	private static final int MAPPING_BACKPAGE_CUR_PAGE = 1;
	private static final int MAPPING_BACKPAGE_NEXT_PAGE = 2;

	private int _width;
	private int _height;
	
	private RenderNode _rootNode;
	private RenderNodePageTurn _pageTurnNode;
	private RenderNode _curPageMotionlessNode;
	private RenderNode _nextPageMotionlessNode;
	private Scene _scene;
	
	/**
	 * Outcome of a flick from prepareEndFlickAnimation: RIGHT when the projected x lies past the
	 * effect start, LEFT otherwise.
	 */
	private static final int DIRECTION_NOTHING = 0;
	private static final int DIRECTION_LEFT = 1;
	private static final int DIRECTION_RIGHT = 2;

	/**
	 * Which half is animated; None only marks that no layout has been applied, so the first check
	 * always reconfigures.
	 */
	private static enum PageTurnDirection {
		None, TurnToNext, TurnToPrev
	}
	
	private PageTurnDirection _curRenderNodeDirection = PageTurnDirection.None;
	
	/**
	 * Set whenever an effect point changes; performInvalidate pushes the points once and clears
	 * it, so several changes between frames cost one node update.
	 */
	private boolean _isInvalidated = true;
	
	/**
	 * Right half of the surface in y-up form (left = width/2, right = width, bottom = 0, top =
	 * height), so width() is positive and height() negative.
	 */
	private final Rect _pageRect = new Rect();
	
	/**
	 * Start is the fixed corner the curl grows from and current is the dragged or animated point,
	 * both y-up.
	 */
	private final Point _effectStartPosition = new Point();
	private final Point _effectCurPosition = new Point();
	/**
	 * Raw view coordinates of the last down event, y-down.
	 */
	private final Point _touchDownPosition = new Point();
	
	/**
	 * Start is the effect point at release; target is an edge point on the start's row.
	 */
	private final Point _animationStartPosition = new Point();
	private final Point _animationTargetPosition = new Point();
	
	private AbsMotion.PageFlipDirection _curPageFlipDirection;
	
	private final FloatValueAnimator _floatValueAnimator;
	
	/**
	 * Set by onUp so draw() steps the finishing animation each frame; endMotion clears it.
	 */
	private boolean _endFlipMotion;
	/**
	 * Set by onDown so the next draw() recomputes the turned half; starting true makes the first
	 * frame apply a layout.
	 */
	private boolean _isNeedCheckUpdateTurnDirection = true;
	
	public PageTurnGLMotion(Context context, PageFlipView pageFlipView) {
		super(context, pageFlipView);
		
		Global.setMaxMemorySize(100*1024*1024);
		
		_floatValueAnimator = new FloatValueAnimator();
		// The animator runs 0 to 1 on a decelerate curve, so the finishing motion slows near its
		// target.
		_floatValueAnimator.setInterpolator(new DecelerateInterpolator());
	}
	
	@Override
	public void draw() {
		// flagEnd is decided under the lock, but endMotion runs only after render, so the
		// animation's final position is drawn before the motion ends.
		boolean flagEnd = false;
		
		synchronized (this) {
			if (_endFlipMotion) {
				flagEnd = endFlipMotion();
			}
			
			// invalidate() forces a node update once the layout for the new half is in place.
			if(_isNeedCheckUpdateTurnDirection) {
				invalidate();
				updatePageTurnDirection();
				_isNeedCheckUpdateTurnDirection = false;
			}

			performInvalidate();
		}
		
		// Rendering outside the lock keeps touch callbacks from waiting a whole frame.
		_scene.render();

		if (flagEnd) {
			endMotion();
		}
	}
	
	/**
	 * The surface size goes to Global on every call, but the scene, camera and nodes are rebuilt
	 * only when the size changes.
	 */
	public void setCanvasSize(int width, int height) {
		Global.setSurfaceSize(width, height);
		
		if (_width == width && _height == height) {
			return;	
		}
		
		_width = width;
		_height = height;
		
		// For 1080x1920, halfWidth is 540, so the page rect spans x 540..1080 and y 0..1920.
		int halfWidth = _width/2;
		int halfHeight = _height/2;
		
		_pageRect.left = halfWidth;
		_pageRect.right = width;
		_pageRect.bottom = 0;
		_pageRect.top = height;
		
		_scene = new Scene();
		_scene.setSortMethod(3);
		{
			Camera camera = new Camera();
			
			// With the eye at x = halfWidth, the range -halfWidth..halfWidth covers world x
			// 0..width and y 0..height, so one world unit is one surface pixel with y up.
			camera.projectionOrthoRH(-halfWidth, halfWidth, 0.0f, _height, 100, 10000);
			camera.viewLookAtRH(	new Vector3(halfWidth, 0.0f, 1000.0f),
								new Vector3(halfWidth, 0.0f, 0.0f),
								new Vector3(0, 1, 0));
			
			_scene.setCamera(camera);
		}

		_rootNode = new RenderNode();
		_rootNode.setVisible(true);
		_rootNode.setCullFace(true);
		
		_pageTurnNode = createPageTurnRenderNode(_pageRect);
		
		// height() is bottom - top, negative here, so negating it gives the positive height, e.g.
		// 1920; width() gives 540 for a 1080-wide surface.
		_curPageMotionlessNode = createMotionlessRenderNode(_pageRect.width(), -_pageRect.height());
		_nextPageMotionlessNode = createMotionlessRenderNode(_pageRect.width(), -_pageRect.height());

		
		_rootNode.addChild(_nextPageMotionlessNode);
		_rootNode.addChild(_curPageMotionlessNode);
		_rootNode.addChild(_pageTurnNode);
		_scene.setRenderNode(_rootNode);
		
		// A flip that began before this size came was anchored on the empty rect; anchor it on
		// the new rect and keep the drag made so far.
		synchronized (this) {
			// A Next start moves onto the new right edge while a Prev start stays at 0; dy
			// re-derives the y-up touch row from the new height, and both points shift by the same
			// amounts.
			final int dx = _curPageFlipDirection == AbsMotion.PageFlipDirection.Next ? _pageRect.right - _effectStartPosition.x : 0;
			final int dy = getMousePosY(_touchDownPosition.y) - _effectStartPosition.y;
			_effectStartPosition.offset(dx, dy);
			_effectCurPosition.offset(dx, dy);
		}
	}

	@Override
	public void onDestoryed() {
		Global.freeGLResources();
	}

	/**
	 * The current page's bitmap feeds the page-turn node's bottom material and the motionless
	 * current-page quad through one Texture, after both old textures are disposed. A null bitmap
	 * leaves both without a texture; the nodes must already exist.
	 */
	@Override
	public void setCurPage(Bitmap bitmap) {
		Material curMaterial = _pageTurnNode.getBottomMaterial();
		Material curPageMotionlessMaterial = _curPageMotionlessNode.getMaterial();
		
		Texture tex = curMaterial.getTexture();
		
		if (tex != null) {
			tex.dispose();
		}
		
		tex = curPageMotionlessMaterial.getTexture();
		if (tex != null) {
			tex.dispose();
		}
		
		Texture newTexture = null;
		if (bitmap != null) {
			newTexture = new Texture(bitmap);
		}
		curMaterial.setTexture(newTexture);
		curPageMotionlessMaterial.setTexture(newTexture);
	}
	/**
	 * Like setCurPage, but for the top material and the motionless next-page quad.
	 */
	@Override
	public void setNextPage(Bitmap bitmap) {
		Material material = _pageTurnNode.getTopMaterial();
		Material pageMotionlessMaterial = _nextPageMotionlessNode.getMaterial();
		
		Texture tex = material.getTexture();
		
		if (tex != null) {
			tex.dispose();
		}
		
		tex = pageMotionlessMaterial.getTexture();
		if (tex != null) {
			tex.dispose();
		}
		
		Texture newTexture = null;
		if (bitmap != null) {
			newTexture = new Texture(bitmap);
		}
		material.setTexture(newTexture);
		pageMotionlessMaterial.setTexture(newTexture);
	}

	/**
	 * Stops the finishing animation from being stepped and passes the end to endPageMotion; draw()
	 * calls it once the animator stops.
	 */
	@Override
	public void endMotion() {
		_endFlipMotion = false;
		endPageMotion();
	}
	
	// return true if animation is ended
	private boolean endFlipMotion() {
		// Places the effect point at start + (target - start) * t, truncated; start x 300, target
		// 0 and t 0.5 give x 150.
		_floatValueAnimator.updateAnimationValue();
		final float t = _floatValueAnimator.getLastAnimationValue();	
		
		final int x = _animationStartPosition.x + (int)((_animationTargetPosition.x - _animationStartPosition.x) * t);
		final int y = _animationStartPosition.y + (int)((_animationTargetPosition.y - _animationStartPosition.y) * t);
		_effectCurPosition.set(x, y);
		invalidate();
		
		return !_floatValueAnimator.isRunning();
	}
	
	/**
	 * Clears the flip direction until getFlipDirection picks one, and asks draw() to recheck the
	 * turned half.
	 */
	@Override
	public synchronized void onDown(MotionEvent event) {
		_curPageFlipDirection = AbsMotion.PageFlipDirection.None;
		_isNeedCheckUpdateTurnDirection = true;
		
		_touchDownPosition.set((int)event.getX(), (int)event.getY());
	}
	
	/**
	 * Projects where the flick would carry the page: velocityX in px/s becomes px/ms and is scaled
	 * by the animation duration. Example: start 1080, drag -300, velocity -2000 px/s and a 300 ms
	 * duration give 1080 - 300 - 600 = 180, left of the start, so the page animates to x 0 and a
	 * Next flip returns true.
	 */
	@Override
	public boolean onUp(MotionEvent event, float velocityX, float velocityY) {
		boolean result;
		synchronized (this) {
			final float velocityPixelPerMs = velocityX / 1000.0f;
			final float onVelocityScaleMoveRange = velocityPixelPerMs * getFlickAnimationDuration();
			final int deltax = (int)event.getX() - _touchDownPosition.x;
			final int movedX = (int)(_effectStartPosition.x + deltax + onVelocityScaleMoveRange);
			
			_endFlipMotion = true;
			
			int endFlipDirection = prepareEndFlickAnimation(movedX);
			result = isNextPageDirection(_curPageFlipDirection, endFlipDirection);
		}
		return result;
	}

	/**
	 * The effect point follows the total drag since e1; the y delta is subtracted because view y
	 * grows down while effect y grows up.
	 */
	@Override
	public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		synchronized (this) {
			if (_pageTurnNode != null) {
				final int deltax = (int)(e2.getX() - e1.getX());
				final int deltay = (int)(e2.getY() - e1.getY());
				
				_effectCurPosition.set(_effectStartPosition.x + deltax, _effectStartPosition.y - deltay);
				invalidate();
			}
		}
	}

	/**
	 * Positive distanceX means Next and anchors the curl at the right edge; negative means Prev
	 * and anchors at 0; zero keeps None and the old start x. The current point is reset onto the
	 * new start.
	 */
	@Override
	public synchronized AbsMotion.PageFlipDirection getFlipDirection(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		_curPageFlipDirection = AbsMotion.PageFlipDirection.None;
		
		if (distanceX < 0.0f) {
			_curPageFlipDirection = AbsMotion.PageFlipDirection.Prev;
		} else if (distanceX > 0.0f) {
			_curPageFlipDirection = AbsMotion.PageFlipDirection.Next;
		}
		
		if(_curPageFlipDirection == AbsMotion.PageFlipDirection.Next) {
			_effectStartPosition.x = _pageRect.right;
		} else if(_curPageFlipDirection == AbsMotion.PageFlipDirection.Prev) {
			_effectStartPosition.x = 0;
		}
		
		_effectStartPosition.y = getMousePosY(_touchDownPosition.y);
		_effectCurPosition.set(_effectStartPosition.x, _effectStartPosition.y);
		
		return _curPageFlipDirection;
	}
	
	/**
	 * Culling is off so both sides of the curled page draw. Each material gets its own texture
	 * matrix, rewritten later by updateTextureMatrixWithTurnDirection.
	 */
	private RenderNodePageTurn createPageTurnRenderNode(final Rect pageRect) {
		RenderNodePageTurn.Setting settingObj = new RenderNodePageTurn.Setting();
		RenderNodePageTurn pageTurnNode = new RenderNodePageTurn(settingObj);
		pageTurnNode.setCullFace(false);
		pageTurnNode.setVisible(true);
		pageTurnNode.setFadeVisible(false);
		pageTurnNode.setDepthTest(false);
		pageTurnNode.setBackPageMappingMode(MAPPING_BACKPAGE_NEXT_PAGE);
		
		pageTurnNode.setPageRect(	pageRect.left, pageRect.right,
				pageRect.top, pageRect.bottom,
				pageRect.width(), -pageRect.height(), EFFECT_RADIUS);
		{
			Matrix2D curTextureMatrix = new Matrix2D();
			Matrix2D nextTextureMatrix = new Matrix2D();
			Material material = pageTurnNode.getBottomMaterial();
			material.setTextureMatrix(curTextureMatrix);
			material = pageTurnNode.getTopMaterial();
			material.setTextureMatrix(nextTextureMatrix);
		}
		
		return pageTurnNode;
	}
	
	/**
	 * Quad from (0,0) to (width,height) with identity transform and empty material; v is 0 on the
	 * top edge and 1 on the bottom. Triangles (0,2,3) and (3,1,0) wind the same way, which matters
	 * since culling is on.
	 */
	private RenderNode createMotionlessRenderNode(final int width, final int height) {
		RenderNode node = new RenderNode();
		node.setVisible(true);
		node.setDepthTest(false);
		node.setCullFace(true);
		
		node.setMatrix(new Matrix3D());
		node.setMaterial(new Material());
		
		Mesh mesh = new Mesh();
		node.setMesh(mesh);
		
		mesh.setNumberOfVertices(4);
		
		mesh.setVertexPosition (0, 0f, height, 0);
		mesh.setVertexUV(0, 0, 0);
		
		mesh.setVertexPosition (1, width, height, 0);
		mesh.setVertexUV(1, 1, 0);
		
		mesh.setVertexPosition (2, 0, 0, 0);
		mesh.setVertexUV(2, 0, 1);
		
		mesh.setVertexPosition (3, width, 0, 0);
		mesh.setVertexUV(3, 1, 1);

		mesh.setNumberOfFaces(2);
		
		mesh.setFaceVertices(0, 0, 2, 3);
		mesh.setFaceVertices(1, 3, 1, 0);
		
		return node;
	}
	
	/**
	 * Converts a view y to y-up and clamps it to 0..height: height 1920 and y 400 give 1520, y -50
	 * gives 1970, clamped to 1920. Relies on top holding the larger value.
	 */
	private int getMousePosY(final int curPos) {
		return Math.max(_pageRect.bottom, Math.min(_pageRect.top, _height - curPos));
	}
	
	private void performInvalidate() {
		if (_isInvalidated) {
			Log.d(TAG, "pageTurnNode.updatePage() :cur : "+_effectCurPosition+" / down : " + _effectStartPosition );
			_pageTurnNode.updatePage(_effectCurPosition.x, _effectCurPosition.y, _effectStartPosition.x, _effectStartPosition.y);
			_isInvalidated = false;
		}
	}
	
	/**
	 * Reconfigures only when the half changes, so gestures on the same half keep the layout.
	 */
	private synchronized void updatePageTurnDirection() {
		final PageTurnDirection turnDir = getTurnDirectionByPosition(_effectStartPosition.x);
		if (turnDir != _curRenderNodeDirection) {
			
			updateTextureMatrixWithTurnDirection(turnDir);
			updateMotionlessRenderNodePositions(turnDir);

			_curRenderNodeDirection = turnDir;
		}
	}
	
	/**
	 * LEFT targets max(0, left - width/2), which is 0 because left is width/2; RIGHT targets the
	 * right edge. A projected x equal to the start counts as LEFT.
	 */
	private int prepareEndFlickAnimation(final int lastTouchXPos) {
		int endFlipDirection = DIRECTION_NOTHING;
		_floatValueAnimator.setAnimationParams(0, 1);
		_floatValueAnimator.setAnimationDuration(getFlickAnimationDuration());
		_floatValueAnimator.requestStartAnimation();
		_animationStartPosition.set(_effectCurPosition.x, _effectCurPosition.y);
		
		if (lastTouchXPos > _effectStartPosition.x) {
			endFlipDirection = DIRECTION_RIGHT;
		} else {
			endFlipDirection = DIRECTION_LEFT;
		}
		
		if (endFlipDirection == DIRECTION_LEFT ) {
			_animationTargetPosition.set(Math.max(0, _pageRect.left - _width / 2), _effectStartPosition.y);
		} else {
			_animationTargetPosition.set(Math.min(_pageRect.right, _pageRect.right + _width / 2), _effectStartPosition.y);
		}
		
		Log.d(TAG, " endFlipDirection : " + (endFlipDirection == DIRECTION_RIGHT ? "right" : "left") );
		Log.d(TAG, " \tanimation params : start : " + _animationStartPosition + ", target : " + _animationTargetPosition);
		
		return endFlipDirection;
	}
	
	/**
	 * Both matrices are reset and halved in u; TurnToNext offsets the current page's matrix by 0.5
	 * and TurnToPrev the next page's, matching the halves the motionless quads use. None throws.
	 */
	private void updateTextureMatrixWithTurnDirection(final PageTurnDirection turnDir) {
		Log.d(TAG, "updateTextureMatrixWithTurnDirection() :" + turnDir );
		
		final Matrix2D curTextureMatrix = _pageTurnNode.getBottomMaterial().getTextureMatrix();
		final Matrix2D nextTextureMatrix = _pageTurnNode.getTopMaterial().getTextureMatrix();
		
		curTextureMatrix.identity();
		nextTextureMatrix.identity();
		
		if (turnDir == PageTurnDirection.TurnToNext) {
			curTextureMatrix.prependTranslation(0.5f, 0.0f);
			curTextureMatrix.prependScale(0.5f, 1.0f);

			nextTextureMatrix.prependScale(0.5f, 1.0f);
			
		} else if (turnDir == PageTurnDirection.TurnToPrev) {
			curTextureMatrix.prependScale(0.5f, 1.0f);
			
			nextTextureMatrix.prependTranslation(0.5f, 0.0f);
			nextTextureMatrix.prependScale(0.5f, 1.0f);
			
		} else {
			throw new IllegalArgumentException("Invalid direction");
		}
	}
	
	/**
	 * TurnToNext puts the current page's left half (u 0..0.5) at x 0 and the next page's right
	 * half (u 0.5..1) at width/2; TurnToPrev swaps them. Vertices 0 and 2 form the left edge and 1
	 * and 3 the right, so only u changes.
	 */
	private void updateMotionlessRenderNodePositions(final PageTurnDirection turnDir) {
		
		if (turnDir == PageTurnDirection.TurnToNext) {
			{
				Matrix3D curMatrix = _curPageMotionlessNode.getMatrix();
				curMatrix.identity();
				
				curMatrix.prependTranslation(0, 0.0f, Z_DEPTH_OFFSET);
				
				Mesh curMesh = _curPageMotionlessNode.getMesh();
				curMesh.setVertexUV(0, 0, 0);
				curMesh.setVertexUV(2, 0, 1);
				curMesh.setVertexUV(1, 0.5f, 0);
				curMesh.setVertexUV(3, 0.5f, 1);
			}
			{
				Matrix3D nextMatrix = _nextPageMotionlessNode.getMatrix();
				nextMatrix.identity();
				nextMatrix.prependTranslation(_width / 2, 0.0f, Z_DEPTH_OFFSET);
				
				Mesh nextMesh = _nextPageMotionlessNode.getMesh();
				nextMesh.setVertexUV(0, 0.5f, 0);
				nextMesh.setVertexUV(2, 0.5f, 1);
				nextMesh.setVertexUV(1, 1, 0);
				nextMesh.setVertexUV(3, 1, 1);
			}
		} else if (turnDir == PageTurnDirection.TurnToPrev) {
			{
				Matrix3D curMatrix = _curPageMotionlessNode.getMatrix();
				curMatrix.identity();
				curMatrix.prependTranslation(_width / 2, 0.0f, Z_DEPTH_OFFSET);
				
				Mesh curMesh = _curPageMotionlessNode.getMesh();
				curMesh.setVertexUV(0, 0.5f, 0);
				curMesh.setVertexUV(2, 0.5f, 1);
				curMesh.setVertexUV(1, 1, 0);
				curMesh.setVertexUV(3, 1, 1);
			}
			{
				Matrix3D nextMatrix = _nextPageMotionlessNode.getMatrix();
				nextMatrix.identity();
				nextMatrix.prependTranslation(0, 0.0f, Z_DEPTH_OFFSET);
				
				Mesh nextMesh = _nextPageMotionlessNode.getMesh();
				nextMesh.setVertexUV(0, 0, 0);
				nextMesh.setVertexUV(2, 0, 1);
				nextMesh.setVertexUV(1, 0.5f, 0);
				nextMesh.setVertexUV(3, 0.5f, 1);
			}
			
		} else {
			throw new IllegalArgumentException("Invalid direction");
		}
	}
	
	/**
	 * True when the flick ends away from the anchor edge: Next ending LEFT or Prev ending RIGHT.
	 * Returning toward the anchor, or None, gives false.
	 */
	private boolean isNextPageDirection(AbsMotion.PageFlipDirection pageFlipDirection, int endFlipDirection) {
		if (pageFlipDirection == AbsMotion.PageFlipDirection.Next) {
			if (endFlipDirection == DIRECTION_RIGHT) {
				return false;
			} else {
				return true;
			}
		} else if (pageFlipDirection == AbsMotion.PageFlipDirection.Prev) {
			if (endFlipDirection == DIRECTION_LEFT) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Only a start strictly right of width/2 gives TurnToNext, so a Prev start at 0, or the
	 * initial (0,0), gives TurnToPrev.
	 */
	private PageTurnDirection getTurnDirectionByPosition(final int pos) {
		return pos > _width / 2 ? PageTurnDirection.TurnToNext : PageTurnDirection.TurnToPrev;
	}
	
	private void invalidate() {
		_isInvalidated = true;
	}
}
