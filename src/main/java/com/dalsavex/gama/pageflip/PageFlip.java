package com.dalsavex.gama.pageflip;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

import com.dalsavex.gama.pageflip.motion.FlingGLMotion;
import com.dalsavex.gama.pageflip.motion.FoldGLMotion;
import com.dalsavex.gama.pageflip.motion.PageTurnGLMotion;
import com.dalsavex.gama.pageflip.views.PageFlipGLView;
import com.dalsavex.gama.pageflip.views.PageFlipView;

/**
 * Stacks a normal page view over a hidden GL view; the GL view is shown only while a flip
 * animation runs.
 */
public class PageFlip extends FrameLayout {

  /**
   * Returned by getMotion when the current motion is none of the known types.
   */
  public static final int INVALID_INDEX = -1;

  /**
   * Interface definition for a callback to be invoked when page flip animation
   * starts/ends.
   * 
   */
  public interface PageFlipAnimationListener {

    public void onAnimationStart(View currentView, View nextView);

    public void onAnimationEnd(View currentView, View nextView);
  }

  public static final int FOLD_MOTION = 0;
  public static final int FLING_MOTION = 1;
  public static final int PAGETURN_MOTION = 2;

  public static final long DEFAULT_FLICK_ANIMATION_DURATION_IN_MS = 400;

  PageFlipView _view;
  PageFlipGLView _glView;

  Context _context;
  Resources _res;

  public PageFlip(Context context) {
      super(context);
      init(context);
  }

  public PageFlip(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(context);
  }

  public PageFlip(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init(context);
  }

  private void init(Context context) {

      _context = context;

      // The page view is added first, then raised to the front again after the GL view is added,
      // so it stays on top.
      _view = new PageFlipView(context, this);
      addView(_view);

      _glView = new PageFlipGLView(context, _view, this);
      // Fold motion is the default until setMotion picks another.
      _glView.setMotion(new FoldGLMotion(context, _view));
      _glView.setRendering(false);
      // The GL view starts fully transparent, invisible and not rendering, so it does not cover
      // pages until a motion begins.
      _glView.setAlpha(0.0f);
      _glView.setVisibility(View.INVISIBLE);
      addView(_glView);

      bringChildToFront(_view);

      _view.setMotionRenderView(_glView);
  }

  /**
   * Bind a view adapter with a PageFlip object.
   * 
   * @param adapter the view adapter to set
   */
  public void setAdapter(Adapter adapter) {
      _view.setAdapter(adapter);
  }

  /**
   * Return the view adapter which bound the PageFlip object
   * 
   * @return the view adapter
   */
  public Adapter getAdapter() {
      return _view.getAdapter();
  }

  /**
   * Set the motion of the page flip animation.
   * 
   * @param motionType the motion type [FOLD_MOTION|FLING_MOTION|PAGETURN_MOTION]
   * @return <code>true</code> if the motion type is known, <code>false</code> otherwise
   */
  public boolean setMotion(int motionType) {

      // Each call builds a new motion object; unknown types leave the current motion as it is.
      switch (motionType) {
      case FOLD_MOTION:
          _glView.setMotion(new FoldGLMotion(_context, _view));
          return true;
      case FLING_MOTION:
          _glView.setMotion(new FlingGLMotion(_context, _view));
          return true;
      case PAGETURN_MOTION:
          _glView.setMotion(new PageTurnGLMotion(_context, _view));
          return true;
      }
      return false;
  }

  public int getMotion() {

      // Exact class comparison, so a subclass of a known motion reports INVALID_INDEX.
      if (_glView.getMotion().getClass() == FoldGLMotion.class)
          return FOLD_MOTION;
      else if (_glView.getMotion().getClass() == FlingGLMotion.class)
          return FLING_MOTION;
      else if (_glView.getMotion().getClass() == PageTurnGLMotion.class)
          return PAGETURN_MOTION;
      return INVALID_INDEX;
  }

  /**
   * Set duration of flip animation on 'Fling Motion' mode.
   *
   * @param durationInMs duration in millisecond
   */
  public void setFlickAnimationDuration(long durationInMs) {
      _glView.setFlickAnimationDuration(durationInMs);
  }

  /**
   * Get duration of flip animation on 'Fling Motion' mode.
   *
   * @return duration in millisecond
   */
  public long getFlickAnimationDuration() {
      return _glView.getFlickAnimationDuration();
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
      // The page view gets touches first; children only see the event if it is not consumed, and
      // the event is always reported as handled.
      if (!_view.onTouchEvent(ev)) {
          super.dispatchTouchEvent(ev);
      }
      return true;
  }

  /**
   * Set a callback to be invoked when pull animation of page flip starts/ends.
   * 
   * @param listener The callback that will run
   */
  public void setPageFlipAnimationListener(PageFlipAnimationListener listener) {
      _view.setPageFlipAnimationListener(listener);
  }

  public int getPositionByView(View view) {
      return _view.getIndexByView(view);
  }

  public int getSelectedPosition() {
      return _view.getSelectedPosition();
  }

  public View getViewByPosition(int position) {
      return _view.getViewByAdapterIndex(position);
  }

}
