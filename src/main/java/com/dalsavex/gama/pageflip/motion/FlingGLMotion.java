/*
 * Animates a page being flung away. Two textured quads are drawn each frame: the current page in
 * front and the next page behind. After the finger lifts, the front quad keeps drifting along the
 * fling velocity, spins, and fades out until a timed animator finishes. setCanvasSize builds the
 * quads, the scene and the GL state, so it must run before drawing; setCurPage and setNextPage
 * then upload textures. onDown, onScroll and onUp store touch state that draw reads, and endMotion
 * hands completion back to the view.
 */
package com.dalsavex.gama.pageflip.motion;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import com.dalsavex.gama.gles20renderer.Camera;
import com.dalsavex.gama.gles20renderer.Scene;
import com.dalsavex.gama.gles20renderer.TextureNode;
import com.dalsavex.gama.pageflip.utils.FloatValueAnimator;
import com.dalsavex.gama.pageflip.views.PageFlipView;
import com.dalsavex.gama.shader.TextureShader;

public class FlingGLMotion extends AbsMotion {

  private int _width;
  private int _height;
  private Scene _scene;
  private Camera _camera;

  private float _movedX;
  private float _movedY;
  /**
   * Set by onUp and cleared by endMotion; while it is true, each draw advances the fade and the
   * drift.
   */
  private boolean _endFlipMotion;

  private TextureShader _textureShader;

  public FlingGLMotion(Context context, PageFlipView view) {
      super(context, view);
  }

  @Override
  public void draw() {

      // Becomes true on the frame where the fade animator stops.
      boolean flagEnd = false;

      if (!_skipFlingAnimation) {
          if (_endFlipMotion) {
              flagEnd = endFlipMotion();
          }

          // Matrices are rebuilt every frame from _movedX, _movedY and _totalAngle, so
          // endFlipMotion must update those values first.
          calcModelMatrix();
          // Goes from index 1 down to 0, so the next page is drawn first and the current page over
          // it.
          for (int i = _pages.length - 1; i >= 0; i--) {
              if (_endFlipMotion) {
                  // During the fade the current page blends by its source alpha, which render
                  // takes from setAlpha. The next page keeps ONE, ONE_MINUS_SRC_ALPHA, the same
                  // factors set in updateRenderState.
                  if (i == 0) {
                      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
                          GLES20.GL_ONE_MINUS_SRC_ALPHA);
                  } else {
                      GLES20.glBlendFunc(GLES20.GL_ONE,
                          GLES20.GL_ONE_MINUS_SRC_ALPHA);
                  }
              }
              // The shader is created lazily inside draw, on the thread issuing GL calls;
              // onDestoryed clears it so the next draw builds it again.
              if (_textureShader == null)
                  _textureShader = new TextureShader();

              _pages[i].render(_scene, _textureShader);
          }
      }
      // A skipped animation ends on the first draw after onUp found no scene.
      if (flagEnd || _skipFlingAnimation) {
          endMotion();
      }
  }

  @Override
  public void setCanvasSize(int width, int height) {
      // Only a size change rebuilds geometry. Existing nodes just lose their GL textures, so pages
      // must be set again before they render.
      if (_width != width || _height != height) {
          if (_pages != null) {
            for (int i = 0; i < 2; i++) {
                if (_pages[i] != null)
                    _pages[i].deleteGLResources();
            }
          } else {
            _pages = new TextureNode[2];
            for (int i = 0; i < 2; i++)
              _pages[i] = new TextureNode();
          }

          _width = width;
          _height = height;

          // Four (u, v) pairs, one per corner in vertex order; u runs from 1 to 0 across the top
          // edge.
          float[] texCoord = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
          _pages[0].setTexCoordData(texCoord);
          _pages[1].setTexCoordData(texCoord);

          // A quad centred on the origin in pixel units, with corners top-left, top-right,
          // bottom-right, bottom-left; for example, a 720x1280 canvas gives corners at (±360,
          // ±640).
          float[] vertices = {-_width / 2.0f, _height / 2.0f, -0.01f,
              _width / 2.0f, _height / 2.0f, -0.01f, _width / 2.0f,
              -_height / 2.0f, -0.01f, -_width / 2.0f, -_height / 2.0f, -0.01f};
          _pages[0].setVerticesData(vertices);
          // Indices 2, 5, 8 and 11 are the z components, so the next page's quad lies at z 0 while
          // the current page sits at -0.01.
          vertices[11] = vertices[8] = vertices[5] = vertices[2] = 0.0f;
          _pages[1].setVerticesData(vertices);
          updateRenderState(_width, _height);
      }
  }

  @Override
  public void onDestoryed() {
      if (_pages != null) {
          for (int i = 0; i < 2; i++) {
              if (_pages[i] != null)
                  _pages[i].deleteGLResources();
          }
      }

      _textureShader = null;
  }

  @Override
  public void setCurPage(Bitmap bm) {
      _pages[0].makeTexture(bm);
  }

  @Override
  public void setNextPage(Bitmap bm) {
      _pages[1].makeTexture(bm);
  }

  @Override
  public void endMotion() {
      _endFlipMotion = false;

      endPageMotion();
  }

  // Temporary matrix used while building the rotated model matrix
  private float[] _tmpMatrix1 = new float[16];
  // Rotation angle applied per frame
  private float _angle;
  // Total rotation angle
  private float _totalAngle;

  // Touched point
  private float _startX;
  private float _startY;

  // Per-frame movement derived from the fling velocity
  private float _velocityX;
  private float _velocityY;

  private boolean _flagFling;

  private TextureNode[] _pages;
  private boolean _skipFlingAnimation;

  /**
   * Calculate model matrices for the current page and the next page.
   */
  private void calcModelMatrix() {
      // These offsets place the quads relative to the scene's size; they are zero when the scene
      // and canvas sizes match.
      float centerX = (_width - _scene.getWidth()) / 2.0f;
      float centerY = -(_height - _scene.getHeight()) / 2.0f;

      float[] matModel = _pages[0].getMatrix();

      // When flung, the translation is built in the temporary matrix and rotateM writes
      // translation times rotation into the page's matrix, so the page spins about its own centre
      // at its drifted position.
      if (_flagFling) {
          // for calculation of rotation effect,
          // we need swap of matrix
          // to use a temporary matrix instance
          Matrix.setIdentityM(_tmpMatrix1, 0);
          Matrix.translateM(_tmpMatrix1, 0, centerX + _movedX, centerY + _movedY, 0.0f);
          Matrix.rotateM(matModel, 0, _tmpMatrix1, 0, _totalAngle, 0.0f, 0.0f, 1.0f);
      } else {
          Matrix.setIdentityM(matModel, 0);
          Matrix.translateM(matModel, 0, centerX + _movedX, centerY + _movedY, 0.0f);
      }

      matModel = _pages[1].getMatrix();
      Matrix.setIdentityM(matModel, 0);
      // The next page stays fixed at the centre, lifted 0.1 on z.
      Matrix.translateM(matModel, 0, centerX, centerY, 0.1f);

  }

  /**
   * Derives the per-frame spin from the angle between two vectors: touch start to scene centre,
   * and the fling vector. The angle is folded to at most pi/2 and signed by their cross product.
   * It is then scaled by the squared speed over 100, clamped to at least 1: velocity (12, 16)
   * gives 400/100 = 4, while (4, 3) gives 0.25, raised to 1. Returns NaN when either vector has
   * zero length. The result is added to _totalAngle, which rotateM treats as degrees.
   */
  private Double getRotation() {
      float x1 = _scene.getWidth() / 2.0f;
      float y1 = _scene.getHeight() / 2.0f;
      Double theta = Double.NaN;

      float v1x = x1 - _startX;
      float v1y = y1 - _startY;
      double length = Math.sqrt(v1x * v1x + v1y * v1y);

      if (length == 0)
          return Double.NaN;

      double uv1x = v1x / length;
      double uv1y = v1y / length;

      float v2x = _velocityX;
      float v2y = _velocityY;
      length = Math.sqrt(v2x * v2x + v2y * v2y);

      if (length == 0)
          return Double.NaN;

      double uv2x = v2x / length;
      double uv2y = v2y / length;

      theta = Math.acos(uv1x * uv2x + uv1y * uv2y);
      if (theta > Math.PI / 2)
          theta = Math.PI - theta;

      float sign = v1x * v2y - v2x * v1y;
      if (sign > 0) {
          theta = -theta;
      }

      float velocity = (v2x * v2x + v2y * v2y) / 100f;
      if (velocity < 1.0f)
          velocity = 1.0f;
      return theta * velocity;
  }

  /**
   * Recreates the camera and scene for the new size and sets the culling, depth and blend state
   * that the draw loop relies on; it needs a current GL context.
   */
  private synchronized void updateRenderState(int width, int height) {
      _camera = new Camera();
      _scene = new Scene(_camera, width, height);
      _scene.updatePerspective();

      GLES20.glEnable(GLES20.GL_CULL_FACE);
      GLES20.glEnable(GLES20.GL_DEPTH_TEST);
      GLES20.glEnable(GLES20.GL_BLEND);

      GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
  }

  /**
   * One fade step: advances the animator, moves the page by the per-frame velocity, adds the spin,
   * and copies the animator's value (1 down to 0) into the current page's alpha. Returns true once
   * the animator has stopped.
   */
  private boolean endFlipMotion() {
      _floatValueAnimator.updateAnimationValue();

      _movedX -= _velocityX;
      _movedY -= _velocityY;
      _totalAngle += _angle;

      float alpha = _floatValueAnimator.getLastAnimationValue();
      _pages[0].setAlpha(alpha);

      return !_floatValueAnimator.isRunning();
  }

  @Override
  public synchronized void onDown(MotionEvent e) {
      // Resets all drift, spin and fade state, so each gesture starts from an unmoved, opaque
      // current page.
      _movedX = 0;
      _movedY = 0;
      _velocityX = 0;
      _velocityY = 0;

      // _pages stays null until setCanvasSize has run.
      if (_pages != null)
          _pages[0].setAlpha(1.0f);

      _startX = e.getX();
      _startY = e.getY();

      _angle = _totalAngle = 0;
      _flagFling = false;
      _skipFlingAnimation = false;
  }

  private AbsMotion.PageFlipDirection _flipDirection;
  private final FloatValueAnimator _floatValueAnimator = new FloatValueAnimator();

  @Override
  public PageFlipDirection getFlipDirection(MotionEvent e1, MotionEvent e2,
      float distanceX, float distanceY) {

      // Only the sign of the horizontal scroll matters: negative distanceX means Prev, positive
      // means Next, and zero means None.
      _flipDirection = AbsMotion.PageFlipDirection.None;

      if (distanceX < 0)
          _flipDirection = AbsMotion.PageFlipDirection.Prev;
      else if (distanceX > 0)
          _flipDirection = AbsMotion.PageFlipDirection.Next;

      return _flipDirection;
  }

  @Override
  public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
      float distanceY) {

      // Accumulates scroll deltas so that calcModelMatrix moves the current page with the gesture.
      _movedX += distanceX;
      _movedY += distanceY;
  }

  @Override
  public synchronized boolean  onUp(MotionEvent e, float flingVelocityX,
      float flingVelocityY) {

      // Ensure that the attached view's render scene is initialized.
      if (_scene == null) {
          // Without a scene no fade runs; the skip flag makes the next draw end the motion at
          // once.
          Log.e(PageFlipView.TAG, "we got exception while process touch event");
          _skipFlingAnimation = true;
          return false;
      }

      _endFlipMotion = true;
      // Fades alpha from 1 to 0 over the flick duration held by AbsMotion.
      _floatValueAnimator.setAnimationDuration(getFlickAnimationDuration());
      _floatValueAnimator.setAnimationParams(1.0f, 0.0f);
      _floatValueAnimator.requestStartAnimation();

      // Spin and drift apply only when both velocity components are non-zero; otherwise the page
      // fades in place. Dividing by 250 turns velocity into a per-draw step, for example 1000
      // becomes 4.
      if (flingVelocityX != 0 && flingVelocityY != 0) {
          _flagFling = true;
          _velocityX = flingVelocityX / 250f;
          _velocityY = flingVelocityY / 250f;
          _angle = getRotation().floatValue();
      }

      return true;
  }

}
