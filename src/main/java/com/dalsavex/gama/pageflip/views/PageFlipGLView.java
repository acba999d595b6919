/*
 * Shows a page-flip motion rendered with OpenGL ES on a dedicated thread behind a SurfaceView. The
 * surface callbacks drive that thread: surfaceCreated builds a DrawThread, surfaceChanged passes
 * it the size and starts it, and surfaceDestroyed asks it to exit and joins it. The UI side hands
 * over bitmaps with setCurPage and setNextPage, which only set flags; the draw loop consumes the
 * flags and pushes the bitmaps into the AbsMotion, handling the current page under the lock object
 * from setBitmapDrawingSync. While rendering, each loop clears, draws the motion and swaps
 * buffers. When rendering stops, the loop posts a task that hides the view and invalidates the
 * PageFlip, then ends.
 */
package com.dalsavex.gama.pageflip.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dalsavex.gama.gles20renderer.FXEglHelper;
import com.dalsavex.gama.pageflip.PageFlip;
import com.dalsavex.gama.pageflip.motion.AbsMotion;

public class PageFlipGLView extends SurfaceView implements SurfaceHolder.Callback {

	class DrawThread extends Thread {
		private boolean _bExit;
		/**
		 * Pause in milliseconds after each rendered frame.
		 */
		private int DELAY = 10;

		/**
		 * Volatile because the UI thread sets it through surfaceChanged or setMotion while the
		 * draw loop reads it.
		 */
		private volatile boolean _isSurfaceChanged;
		
		DrawThread() {
			_bExit = false;
		}
		
		public void exit() {
			_bExit = true;
		}
		
		public void setSurfaceSize( int width, int height )
		{
			// The size is kept in the outer view's fields so setMotion can send it again to a
			// motion installed later.
			_surfaceWidth = width;
			_surfaceHeight = height;
			
			_isSurfaceChanged = true;
		}
		
		private void surfaceChange()
		{
			// Cleared before the size is read, so a size set meanwhile is applied on the next loop.
			_isSurfaceChanged = false;				
			_motion.setCanvasSize( _surfaceWidth, _surfaceHeight);
			if( _initDefaultData )
			{
				initDefaultData();
			}
		}
		
		/**
		 * Counts rendered frames still needed before the view is brought to the front; it only
		 * decreases while the view's alpha is not 1.
		 */
		private int _cnt_double_buffer = 2;
		@Override
		public void run() {
			PageFlipView.logRunningTime("Start Thread ");
			
			
			_cnt_double_buffer = 2;
			
			// The first thread initializes EGL; threads started after a surface is recreated only
			// create a new window surface.
			if( _needEGLInit )
			{
				_eglHelper.initialize();
				_needEGLInit = false;
			}
			else 
			{
				_eglHelper.createSurface();
			}
			
			while (!_bExit) {				
				if( _isSurfaceChanged )
				{
					surfaceChange();
				}

				PageFlipView.logRunningTime("before Get bitmaps");
				// The lock object must be set through setBitmapDrawingSync before the thread runs,
				// since synchronizing on null throws NullPointerException.
				synchronized (_syncBitmapDrawing) 
				{
					checkCurrentPage();	
				}
				checkNextPage();
				
				PageFlipView.logRunningTime("atfer Get bitmaps");
				
				// Frames are drawn while rendering is on, and also while the counter is still
				// above zero.
				if( _isRendering || _cnt_double_buffer > 0 )
				{
					GLES20.glClearColor( 0, 0, 0, 1.0f );
					GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
				
					PageFlipView.logRunningTime("pre render!!");
					_motion.draw();
					
					_eglHelper.swap();
					PageFlipView.logRunningTime("Swap!!");
					
					// Bring the GL view to the front once both buffers hold a rendered frame
					if( _glview.getAlpha() != 1.0f ) {
						_cnt_double_buffer--;
						if( _cnt_double_buffer == 0 ) {
							
							// post runs the view changes on the UI thread, which the draw thread
							// cannot do directly.
							PageFlipGLView.this.post( new Runnable() {

								@Override
								public void run() {
									_pf.bringChildToFront(_glview);
									_glview.setAlpha(1);
									PageFlipView.logRunningTime("move to glView front");
								}
							});	
							
							
						}							
					}
										
					try {
						Thread.sleep( DELAY );
					} catch (Exception e) {
					}
				}
				else
				{
					// Rendering is off and the counter has run out, so the GL view is hidden, the
					// PageFlip is invalidated, and the loop breaks, ending the thread.
					Runnable changeToNativeRunnable = new Runnable() {
						@Override
						public void run() {
							_glview.setAlpha( 0 );
							_glview.setVisibility( View.INVISIBLE );
							_pf.invalidate();
						}
					};
					
					PageFlipGLView.this.post(changeToNativeRunnable);	
					break;
				}
			}
			
			// Reached both after exit() and after the break; only the surface is destroyed,
			// matching createSurface on the next run.
			onSurfaceDestroyed();
			_eglHelper.destroySurface();
		}
		
		private void onSurfaceDestroyed() {
			
			if( _curBitmap != null )
			{
				_curBitmap = null;
			}
			if( _nextBitmap != null )
			{
				_nextBitmap = null;
			}
			_motion.onDestoryed();
		}

		private void checkCurrentPage()
		{
			// The flag is cleared only once a non-null bitmap has been handed over, so a null page
			// stays pending.
			if (_curBitmap != null && _flagCurPageInvalidate) {
				_motion.setCurPage( _curBitmap );
				_flagCurPageInvalidate = false;
			}
		}
		
		private void initDefaultData()
		{			
			// Runs on the first size change after setMotion and gives the new motion the current
			// page even when its flag was already consumed by a previous motion.
			if( _curBitmap != null )
			{
				_motion.setCurPage( _curBitmap );				
			}
			_initDefaultData = false;
		}

		private void checkNextPage()
		{
			if( _nextBitmap != null && _flagNextPageInvalidate )
			{
				_motion.setNextPage( _nextBitmap );				
				_flagNextPageInvalidate = false;
			}					
		}
	}

	DrawThread _drawThread;
	
	private Bitmap _curBitmap;	
	private Bitmap _nextBitmap;	
	
	private FXEglHelper _eglHelper;
	private boolean _needEGLInit = true;
	
	private long _flickAnimationDurationInMs;
	
	private boolean _initDefaultData;
	
	private AbsMotion _motion;
	
	// Rendering flag
	private boolean _isRendering;
	
	private Context _context;

	private PageFlip _pf;
	private View _glview;
	private int _surfaceWidth;
	private int _surfaceHeight;
	
	public PageFlipGLView(Context context, PageFlipView pfv, PageFlip pf) {
		super(context);
		init( context, pfv, pf );
	}
	
	public void setRendering( boolean bRender )
	{
		_isRendering = bRender;
	}
	
	private Object _syncBitmapDrawing;
	public void setBitmapDrawingSync( Object obj ) {
		this._syncBitmapDrawing = obj;
	}
	
	private boolean _flagCurPageInvalidate;
	public void setCurPage(Bitmap bitmap) {
		_curBitmap = bitmap;
		_flagCurPageInvalidate = true;
	}
	private boolean _flagNextPageInvalidate;
	public void setNextPage(Bitmap bitmap) {
		_nextBitmap = bitmap;
		_flagNextPageInvalidate = true;
	}

	/**
	 * If a size is already known, it is queued again so the draw loop calls setCanvasSize and
	 * initDefaultData on this motion.
	 */
	public void setMotion(AbsMotion motion) {
		_motion = motion;
		_initDefaultData = true;
		
		_motion.setFlickAnimationDuration( _flickAnimationDurationInMs );
		if( _surfaceWidth != 0 && _surfaceHeight != 0 )
			_drawThread.setSurfaceSize(_surfaceWidth, _surfaceHeight);
	}
	
	/**
	 * Needs a motion already set, because the value is passed straight to it.
	 */
	public void setFlickAnimationDuration(long durationInMs)
	{
		_flickAnimationDurationInMs = durationInMs;
		_motion.setFlickAnimationDuration( _flickAnimationDurationInMs );
	}
	
	public long getFlickAnimationDuration()
	{
		return _flickAnimationDurationInMs;
	}
	
	public AbsMotion getMotion() {
		return _motion;
	}		
	
	public void  endMotion() {
		_motion.endMotion();
	}
	
	private void init(Context context, PageFlipView pfv, PageFlip pf) {
		super.getHolder().addCallback(this);
		
		_eglHelper = new FXEglHelper(getHolder());
		_context = context;
		
		_pf = pf;
		_glview = this;
	
		_flickAnimationDurationInMs = PageFlip.DEFAULT_FLICK_ANIMATION_DURATION_IN_MS;
	}
	
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {		
		_drawThread.setSurfaceSize( width, height );				
		// The thread starts once it has a size, so its first loop gives the motion its canvas.
		if( _drawThread.getState() == Thread.State.NEW )
		{
			_drawThread.start();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A new thread per surface; it is started in surfaceChanged once a size is known.
		_drawThread = new DrawThread();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		_drawThread.exit();
		// Retries join whenever it throws, so this callback returns only after the thread has
		// finished and released its surface.
		while (true) {
			try {
				_drawThread.join();
				break;
			} catch (Exception e) {

			}
		}
		
	}
	
	public boolean onUp( MotionEvent e, float velocity1, float velocity2) {
		return _motion.onUp( e, velocity1, velocity2);
	}
	
	/**
	 * Always returns false, whatever the motion does with the event.
	 */
	public boolean onDown(MotionEvent e) {				
		_motion.onDown(e);
		return false;
	}
	
	public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		_motion.onScroll(e1, e2, distanceX, distanceY);
	}
	
	public AbsMotion.PageFlipDirection getFlipDirection(
			MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY)
	{
		return _motion.getFlipDirection( e1, e2, distanceX, distanceY );
	}
	
	
}
