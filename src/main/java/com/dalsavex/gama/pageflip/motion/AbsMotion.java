package com.dalsavex.gama.pageflip.motion;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.dalsavex.gama.pageflip.views.PageFlipView;

/**
 * Base class for the page flip motions.
 * As we support several motion types,
 * defined this class as an abstract class which should be inherited.
 * 
 */
public abstract class AbsMotion {

  /**
   * Private so subclasses can end a motion only through endPageMotion.
   */
  private PageFlipView _view;
  protected Context _context;
  /**
   * Subclasses may declare their own fields with these names, which hide these ones.
   */
  protected int _width;
  protected int _height;
  protected long _flickAnimationDuration;

  /**
   * Defines the direction of flip
   * 
   */
  public enum PageFlipDirection {
      /**
       * None means the gesture gave no usable direction.
       */
      Next, Prev, None
  }

  public AbsMotion(Context context, PageFlipView view) {
      _context = context;
      _view = view;
  }

  /**
   * Posted to the view's thread because motions run on the GL thread, and the page view must be
   * updated on its own thread.
   */
  protected void endPageMotion() {
      _view.post(new Runnable() {
          @Override
          public void run() {
              _view.endPageMotion();
          }
      });
  }

  public abstract void draw();

  /**
   * Set canvas sizes which is Camera or GL objects to be presented
   * 
   * @param width
   * @param height
   */
  public abstract void setCanvasSize(int width, int height);

  /**
   * You must pass current page as Bitmap instance.
   * 
   * @param cur
   */
  public abstract void setCurPage(Bitmap cur);

  /**
   * You must pass next page as Bitmap instance
   * 
   * @param next
   */
  public abstract void setNextPage(Bitmap next);

  /**
   * Subclasses free GL resources here; it must run where the GL context is current.
   */
  public abstract void onDestoryed();

  /**
   * Set duration of flip animation on 'Fling Motion' mode.
   *
   * @param durationInMs duration in millisecond
   */
  public void setFlickAnimationDuration(long durationInMs) {
      _flickAnimationDuration = durationInMs;
  }

  /**
   * Get duration of flip animation on 'Fling Motion' mode.
   *
   * @return duration in millisecond
   */
  public long getFlickAnimationDuration() {
      return _flickAnimationDuration;
  }

  /**
   * Called when we should finish motion effect
   */
  public abstract void endMotion();

  /**
   * Called when user touches down a touchscreen
   * 
   * @param e
   */
  public abstract void onDown(MotionEvent e);

  /**
   * Called when user removed a finger from touchscreen
   * 
   * @param e
   */
  public abstract boolean onUp(MotionEvent e, float flingVelocityX,
      float flingVelocityY);

  /**
   * Called when user performed scrolling(swiping) gesture motion on
   * touchscreen
   * 
   * @param e1
   * @param e2
   * @param distanceX
   * @param distanceY
   */
  public abstract void onScroll(MotionEvent e1, MotionEvent e2,
      float distanceX, float distanceY);

  /**
   * Decide direction of flipping
   * 
   * @param e1
   * @param e2
   * @param distanceX
   * @param distanceY
   * @return the flip direction
   */
  public abstract PageFlipDirection getFlipDirection(MotionEvent e1,
      MotionEvent e2, float distanceX, float distanceY);
}
