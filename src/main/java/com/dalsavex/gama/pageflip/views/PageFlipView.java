package com.dalsavex.gama.pageflip.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

import com.dalsavex.gama.pageflip.PageFlip;
import com.dalsavex.gama.pageflip.motion.AbsMotion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PageFlipView extends FrameLayout
{
    public static final String TAG = "PageFlipView";

    private static final boolean DEBUG = false; 

    private static final int DEFAULT_PAGE_BUFFER_COUNT = 5;
    
    private static final boolean USE_THREAD_FOR_VIEW_LOADING = true;
    
    public static final boolean DEBUG_PROCESSING_TIME = false;
	public static long sScrollStartTime;
    
    public enum PageBufferState
    {
        Loading,
        Unloaded,
        Loaded
    }

	public static long sLogId = 0;

	
	private Context _context;

	private PageFlip _pageFlip;

	private PageFlipGLView _glView;
	
    private Adapter _adapter;

    private GestureDetector _detector;
    
    private PageFlip.PageFlipAnimationListener _pageFlipAnimationListener;
    
	/**
	 * This is true from the finger lift until endPageFliping. While it is set, new scrolls and
	 * flings are ignored.
	 */
	private boolean _syncEndPageFliping = false;		
	
	private boolean _flagGoFlipTargetPage;
	
    private boolean _isTouchValid = false;
    
    private final Object _syncBitmapDrawing =  new Object();
    
	private boolean _hasFlipDirection;    
	
	private int _curPageIndex;
	
	private int _flipTargetPageIndex;
	
	private final List<PageBufferState> _pageBufferStateList = new ArrayList<PageBufferState>();
	
	// 현재 FrameLayout에 addView된 페이지들의 list.    	
	private final List<Integer> _attachedViewPageIndexList = new ArrayList<Integer>();

	// 유지하고 있는 page buffer 수. 모든 페이지가 하나의 list에 있어야 제대로 
	// page 이동 (First, Last 처리) 수행이 가능하므로 일부 페이지만 로딩해서 유지해야 한다.
	private int _bufferedPageCount;

	// 캡처 이미지 갱신 필요 여부와 current/flipTarget 페이지별 갱신 완료 여부.
	private boolean _isNeedImageUpdate;	
	/**
	 * Index 0 is the current page and index 1 is the flip target.
	 */
	private boolean[] _isCaptureImagesUpdated = new boolean[2];

	// 이미지를 캡처하기 위해 생성했던 비트맵을 보관한다.
	private final Bitmap[] _cachedBitmaps = new Bitmap[2];
	
    private static final int X_INDEX_OF_VELOCITY_ARRAY = 0;
    private static final int Y_INDEX_OF_VELOCITY_ARRAY = 1;
	/**
	 * The last fling velocity is handed to onUp. onDown resets it to 0, so a lift without a fling
	 * passes 0,0.
	 */
	private final float[] _flingVelocities = new float[2];
		
	public PageFlipView(Context context, PageFlip pageflip)
	{
		super(context);
		init(context, pageflip);
	}
		
	public void setMotionRenderView(PageFlipGLView view)
	{
		_glView = view;
		// The GL view must hold the same lock object that updateCapturedImage draws under.
		_glView.setBitmapDrawingSync(_syncBitmapDrawing);
	}

	public Adapter getAdapter()
	{
		return _adapter;
	}

	/**
	 * PageFlipView에서 뿌려줄 page들의 정보를 담은 adapter를 지정한다.
	 */
	public void setAdapter(Adapter adapter)
	{
		_adapter = adapter;
		
		// [adapter 교체하기]
		// - view layout이 발생하여 visible page들의 view들을 새로 준비한다.
		// - 현재 active view가 있어야 하므로 해당 view index 값을 갖는다.
		
		// 1. 현재 parent에 attach된 view (visible page들) 모두 제거한다.
		// 2. 현재 list관련 (_pageBufferStateList, _attachedViewPageIndexList)된 
		//    index 들과 상태 값들을 초기화한다.
		// 3. 새 layout을 하여 visible page들의 view를 새롭게 갖는다.
		removeAllViewsInLayout();
		initAttachedViewList();
		// This needs a non-null adapter. It also resets the current page to 0.
		initBufferState(getCount());
		
		// view layout이 다시 되도록 요청한다.
		requestLayout();
	}
	
	public void setPageFlipAnimationListener(PageFlip.PageFlipAnimationListener listener)
	{
		_pageFlipAnimationListener = listener;
	}
	
	/**
	 * The child position is mapped to an adapter index through the parallel list. It returns -1
	 * when the view is not a child.
	 */
	public int getIndexByView(View view)
	{
		// attach하고 있는 View list에서 app index를 구해온다.
		int childCount = getChildCount();
		
		for (int i = 0; i < childCount; i++)
		{
			if (view == this.getChildAt(i))
			{
				int childIndex = 0;
				for (Integer viewIndex : _attachedViewPageIndexList)
				{
					if (childIndex == i)
					{
						return viewIndex;
					}
					
					childIndex++;
				}
			}
		}
		
		// not found
		return -1;
	}
	
	/**
	 * 애니메이션을 강제로 종료한다. 
	 */
	public void endPageMotion()
	{
		// page flip 처리를 마무리한다.
		endPageFliping();
		
		// touch 이벤트 사용 flag는 off하고
		_isTouchValid = false;
		
		// 방향 flag도 초기화한다.
		_hasFlipDirection = false;
	}
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Children get the event first. The flip gesture is handled only when no child consumed
        // it.
        boolean result = super.dispatchTouchEvent(event);
        if (result == false)
        {
            _detector.onTouchEvent(event);
            
            final int action = event.getAction();
            
            if ((action == MotionEvent.ACTION_UP) && _hasFlipDirection)
            {
				// This keeps a flip that is already ending from being passed to onUp a second
				// time. The flag is cleared in endPageFliping.
				if (_syncEndPageFliping == false)
				{
					_syncEndPageFliping = true;

					// onUp decides whether the flip completes to the target page. Its result
					// drives changeCurrentView.
					_flagGoFlipTargetPage = _glView.onUp(event, _flingVelocities[X_INDEX_OF_VELOCITY_ARRAY], 
							_flingVelocities[Y_INDEX_OF_VELOCITY_ARRAY]);
				}
            }

            // Returning true keeps the rest of the gesture, including ACTION_UP, coming to this
            // view.
            return true;
        }

        return result;
    }

    /**
     * 전체 페이지 수를 반환한다. 
     */
    public int getCount()
    {
    	// This requires an adapter to have been set.
    	return _adapter.getCount();
    }

    /**
     * 현재 선택된 페이지를 반환한다.
     */
    public int getSelectedPosition()
    {
    	return _curPageIndex;
    }
    
    /**
     * 유지할 페이지 버퍼 개수를 설정한다.
     * @param bufferCount
     */
    public void setBufferCount(int bufferCount)
    {
    	// 항상 양수 (positive number) 값이어야 한다.
    	_bufferedPageCount = bufferCount;
    }
	
    /**
     * 객체 초기화를 한다.
     * @param context
     * @param pageflip 
     */
    private void init(Context context, PageFlip pageflip)
    {
        this._pageFlip  = pageflip;
        this._adapter = null;
        this._context = context;
		_bufferedPageCount = DEFAULT_PAGE_BUFFER_COUNT;
		
        _detector = new GestureDetector(context, mGestureListener);
    }
	
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        positionItems();
    }

    private void positionItems()
    {

        int top = 0;

        for (int index = 0; index < getChildCount(); index++)
        {

            View child = getChildAt(index);

            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();

            // Children are centered horizontally at the top, e.g. an 800 px child in 1080 px sits
            // at left 140.
            int left = (getWidth() - width) / 2;

            child.layout(left, top, left + width, top + height);
        }
    }
    
	private void endPageFliping()
	{
		// The GL view is hidden by alpha only. Rendering stops before the page views are swapped.
		_pageFlip.bringChildToFront(PageFlipView.this);
		_glView.setAlpha(0.0f);
		_glView.setRendering(false);
		_syncEndPageFliping = false;

		changeCurrentView();
	}

	private void changeCurrentView()
	{
		// 현재 보고 있던 페이지와 새로 전환되는 page view를 
		// 끊임 없이 swap한다.
		View curView = getViewByAdapterIndex(_curPageIndex);
		View flipTargetView = getViewByAdapterIndex(_flipTargetPageIndex);
		
		// 애니메이션 종료되었음을 통보한다.		
		if (_pageFlipAnimationListener != null)
		{
			// A completed flip reports (current, target). A cancelled one reports (current,
			// current).
			if (_flagGoFlipTargetPage)
			{
			    _pageFlipAnimationListener.onAnimationEnd(curView, flipTargetView);
			}
			else
			{
			    _pageFlipAnimationListener.onAnimationEnd(curView, curView);
			}
		}
		
        if (_flagGoFlipTargetPage)
        {
        	// flip target view를 보여주고 현재 view는 숨긴다.
            if (flipTargetView != null)
            {
            	flipTargetView.setVisibility(View.VISIBLE);
            }
            
            if (curView != null)
            {
            	curView.setVisibility(View.INVISIBLE);
            }
            
        	// visible window(buffer list ) 변경하기
        	updateCurrentBuffer(_flipTargetPageIndex);
        }		
	}
	
    private static final Object sLockObject = new Object();

	public static void setupLogStartingTime()
	{
	}

	public static void logRunningTime(String first)
	{
	}

    	
	private boolean handleScrollEvent(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		// 주의 : 처음 OpenGL 모드로 전환하거나 새로운 방향의 scrolling이 시작할 경우 시점에
		//        이전 화면의 Cuurent/Next 화면 정보를 얻어야 하지만 일반 Scrolling 시에는 필요하지 않다.
		//        이는 화면 전환이 없는 일정 구간 내에서는 Current/Next Page 정보가 변경되지 않기 때문이다.
		// 주의 : Scrolling 방향 설정은 Flipping 방향 설정으로 이어지기 때문에 가장 먼저 체크해야 한다.
		if (_hasFlipDirection == false)
		{
			// 필요시 Flipping 방향에 대한 초기 설정을 한다.
			AbsMotion.PageFlipDirection dir;
			dir = getFlipDirection(e1, e2, distanceX, distanceY);
			if (dir != AbsMotion.PageFlipDirection.None)
			{
				setupLogStartingTime();

				if (dir == AbsMotion.PageFlipDirection.Next)
				{
					// The target wraps, so Next from the last page targets page 0 and Previous
					// from page 0 targets the last page.
					_flipTargetPageIndex = validateIndex(_curPageIndex + 1, getCount());
				}
				else
				{
					_flipTargetPageIndex = validateIndex(_curPageIndex - 1, getCount());
				}

				// Flipping 관련한 listener에게 Animation 시작을 통보한다.
				if (_pageFlipAnimationListener != null)
				{
					View curView = getViewByAdapterIndex(_curPageIndex);
					View flipTargetView = getViewByAdapterIndex(_flipTargetPageIndex);
					_pageFlipAnimationListener.onAnimationStart(curView, flipTargetView);
				}

				// cached 된 capture image를 갱신해야 한다고 flag를 설정한다.
				// 갱신 노력을 한 후에 갱신 시도 성공 여부에 따라 분기 처리한다.
				_isCaptureImagesUpdated[0] = false;
				_isCaptureImagesUpdated[1] = false;
				_isNeedImageUpdate = true;
				
				// View(활성/비활성 삼관 없이)들의 captured image를 갱신한다. 
				// capture image 없이 OpenGL mode로 전환하게 되면 초기 화면 지연등이 발생한다.
				updateCapturedImage(_curPageIndex, _flipTargetPageIndex);

				// GLView를 보여주고 해당 renderer가 rendering 상태로 전환되도록 한다.
				changeRenderModeToOpenGL();

				// scrollling 방향을 사용하고 있음에 대한 Flag를 설정한다.
				_hasFlipDirection = true;
			}
		}

		if (_hasFlipDirection)
		{
			logRunningTime("before scroll!!");
			// Capture is retried on every scroll until both pages succeed, because page views load
			// asynchronously and may not be attached or sized yet.
			updateCapturedImage(_curPageIndex, _flipTargetPageIndex);
			_glView.onScroll(e1, e2, distanceX, distanceY);
			logRunningTime("after scroll!!");
			return true;
		}
		else
		{
			return false;
		}
	}

	private AbsMotion.PageFlipDirection getFlipDirection(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
        return _glView.getFlipDirection(e1, e2, distanceX, distanceY);
	}
	
	/**
	 * current/flipTarget 페이지의 view를 캡처하여 GL view의 페이지 이미지를 갱신한다.
	 */
    private void updateCapturedImage(int curPageIndex, int flipTargetPageIndex)
    {	    	
    	// 이미지 갱신이 필요치 않다면 아무런 작업도 필요없다.
		if (_isNeedImageUpdate == false)
		{
			return;
		}    	
    	
    	// current page image를 갱신하기 위해 
    	if (_isCaptureImagesUpdated[0] == false)
    	{
			int index = getChildViewIndexByAdapterIndex(curPageIndex);
			if (index != -1)
			{
				View view = getChildAt(index);
				// The cached bitmaps are reused on every capture. This lock, shared with the GL
				// view in setMotionRenderView, keeps drawing into them from overlapping the
				// renderer's use of them.
				synchronized (_syncBitmapDrawing )
				{
					Bitmap bitmap = getCapturedBitmapFromView(view, 0); 

					// view 크기가 0이면 bitmap이 null이므로 검사가 필요하다. 
					if (bitmap != null)
					{
						_glView.setCurPage(bitmap);
						_isCaptureImagesUpdated[0] = true;
					}
				}
			}    	
    	}

    	// flipTarget page image를 갱신하기 위해 
    	if (_isCaptureImagesUpdated[1] == false)
    	{
			int index = getChildViewIndexByAdapterIndex(flipTargetPageIndex);
			if (index != -1)
			{						
				View view = getChildAt(index);
				synchronized (_syncBitmapDrawing )
				{
					Bitmap bitmap = getCapturedBitmapFromView(view, 1);

					if (bitmap != null)
					{
						_glView.setNextPage(bitmap);
						_isCaptureImagesUpdated[1] = true;
					}
				}						
			}
    	}

		if (_isCaptureImagesUpdated[0] && _isCaptureImagesUpdated[1])
		{
			// 두 페이지 모두 갱신에 성공하면 이후 호출에서는 페이지별 갱신을 건너뛴다.
			_isNeedImageUpdate = true;
		}	
				
    }
    
    /**
     * view를 캐시된 비트맵에 그려서 반환한다. view 크기가 0이면 null을 반환한다.
     */
    private Bitmap getCapturedBitmapFromView(View v, int index)
    {	
    	int viewWidth = v.getWidth();
    	int viewHeight = v.getHeight();
 
		boolean isNeedNewBitmap = false;
		// Slot 0 holds the current page and slot 1 the flip target. A bitmap is reallocated only
		// when the view size changes.
		Bitmap bitmap = _cachedBitmaps[index];
    	
		// view layout이 하나라도 0 크기면 capturing 할 수 없다.
		if (viewWidth != 0 && viewHeight != 0)
		{
			if (bitmap == null)
			{
				// 비트맵이 없는 경우라면 새로 할당해야 한다.
				isNeedNewBitmap = true;
			}
			else
			{
				// 기존 가지고 있는 비트맵 크기와 새로 capture 하려는 view의 크기가 다를 경우가 생긴다면
				// 새로운 비트맵 메모리를 할당해야 한다.
				if (bitmap.getWidth() != viewWidth || bitmap.getHeight() != viewHeight)
				{
					isNeedNewBitmap = true;
				}						
			}	
			
			// 새로 비트맵 메모리를 할당해야 할 경우라면 ...
			if (isNeedNewBitmap)
			{
				// ARGB_8888 uses 4 bytes per pixel, e.g. a 1080x1920 page takes about 8.3 MB per
				// slot.
				_cachedBitmaps[index] = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);	
				bitmap = _cachedBitmaps[index];
			}
	
			// view를 비트맵에 그린다.
			if (bitmap != null)
			{
				Canvas canvas = new Canvas(bitmap);
				v.draw(canvas);				
			}
			
			return bitmap;
		}
		
		return null;
    }
    			
	private void changeRenderModeToOpenGL()
	{
		_glView.setRendering(true);
		_glView.setVisibility(View.VISIBLE);
	}
	
	private void initBufferState(int bufferCount)
	{
		// base condition
		_pageBufferStateList.clear();
		for (int i = 0; i < bufferCount; i++)
		{
			_pageBufferStateList.add(PageBufferState.Unloaded);
		}

		// default current page index
		_curPageIndex = 0;

		// 현재 페이지를 중심으로 buffer 구간을 구한다.
		int childCount = getCount();
		// Window around the current page, e.g. 10 pages and a buffer of 5 give left 2 and right 2.
		// From page 0 that makes start 8 and end 2, a wrapped window loaded as 8..9 and then 0..2.
		int maxBufferCount = childCount < _bufferedPageCount ? childCount : _bufferedPageCount;
		int leftBufferSize = maxBufferCount / 2;
		int rightBufferSize = (maxBufferCount - leftBufferSize) - 1;
		
		int startIndex = validateIndex(_curPageIndex - leftBufferSize, childCount);
		int endIndex = validateIndex(_curPageIndex + rightBufferSize, childCount);

		// buffer 구간이 단순 구간인지 역 구간인지에 따라 로딩한다.
		if (startIndex < endIndex)
		{
			// buffer 구간 페이지 전체를 _pageBufferStateList에 로딩 시도한다.
			addPagesToBuffer(startIndex, endIndex);
		}
		else
		{
			// _pageBufferStateList의 T부분을 먼저 page loading 한다. 
			addPagesToBuffer(startIndex, childCount - 1);
			
			// _pageBufferStateList의 H부분을 page loading한다.
			addPagesToBuffer(0, endIndex);
		}				
	}
		
	private void updateCurrentBuffer(int updatedPageIndex)
	{
		// 이미 current page가 갱신되었음을 인지하고 있을 땐 아무것도 할 필요 없다.
		if (updatedPageIndex == _curPageIndex) 
		{
			return;
		}
		
		int childCount = getCount();
		int maxBufferCount = childCount < _bufferedPageCount ? childCount : _bufferedPageCount;		
		int leftBufferSize = maxBufferCount / 2;
		int rightBufferSize = (maxBufferCount - leftBufferSize) - 1;

		// When the window covers every page, nothing is loaded or unloaded, and only the visible
		// child changes.
		if (maxBufferCount < childCount)
		{
			// 이전/새 current page 기준의 buffer 구간을 구한다.
			int prevStartIndex = validateIndex(_curPageIndex - leftBufferSize, childCount);				
			int prevEndIndex = validateIndex(_curPageIndex + rightBufferSize, childCount);			
			int newStartIndex = validateIndex(updatedPageIndex - leftBufferSize, childCount);			
			int newEndIndex = validateIndex(updatedPageIndex + rightBufferSize, childCount);

			// A window is simple when start is below end, and wrapped across the last page when it
			// is not. The five cases below cover each pair of old and new shapes.
			if (prevStartIndex < prevEndIndex)
			{
				if (newStartIndex < newEndIndex)
				{
					// E.g. 10 pages, buffer 5, moving from page 4 to 5: the old window is 2..6 and
					// the new is 3..7, so page 2 is removed and page 7 is added.
					if (newStartIndex > prevStartIndex && newStartIndex < prevEndIndex)
					{
						// 1. 이전, 이후 tuple 모두 단순 구간이고 구간이 뒤쪽으로 이동한 경우
						removePagesFromBuffer(prevStartIndex, newStartIndex - 1);
						addPagesToBuffer(prevEndIndex + 1, newEndIndex);
					}
					else
					{
						// 2. 이전, 이후 tuple 모두 단순 구간이고 구간이 앞쪽으로 이동한 경우 		
						// 1) newEnd 이후의 이전 buffer 범위 제거
						removePagesFromBuffer(newEndIndex + 1, prevEndIndex);
						// 2) newStart 부터 이전 시작점 전까지 새 buffer 범위 page 추가
						addPagesToBuffer(newStartIndex, prevStartIndex - 1);
					}							
				}
				else
				{
					// 3. 이전 tuple은 단순 구간, 이후 tuple은 역 구간일 경우 							
					removePagesFromBuffer(Math.max(prevStartIndex, newEndIndex + 1), Math.min(prevEndIndex, newStartIndex - 1));
					addPagesToBuffer(0, Math.min(prevStartIndex - 1, newEndIndex));
					addPagesToBuffer(Math.max(prevEndIndex + 1, newStartIndex), childCount - 1);							
				}						
			}
			else
			{
				if (newStartIndex < newEndIndex)
				{
					// 4. 이전 tuple은 역 구간, 이후 tuple은 단순 구간일 경우
					removePagesFromBuffer(0, Math.min(newStartIndex - 1, prevEndIndex));
					removePagesFromBuffer(Math.max(prevStartIndex, newEndIndex + 1), childCount - 1);								
					int addStartIndex = Math.max(prevEndIndex + 1, newStartIndex);
					int addEndIndex = Math.min(prevStartIndex - 1, newEndIndex);
					addPagesToBuffer(addStartIndex, addEndIndex);							
				}
				else
				{
					// 5. 이전, 이후 tuple 모두 역 구간일 경우 								
					// 1) 이전 [(T -> 0), (Current - H)] 중  [T -> 0] 구간에 대해서  구해온 newStart 보다
					//    T에 있는 작은 값들은 제거되어야 한다. 
					removePagesFromBuffer(prevStartIndex, newStartIndex - 1);
					// 2) 이전 [(T -> 0), (Current - H)] 중  [(Current - H)] 구간에 대해서  구해온 newEnd 보다
					//    H에 있는 큰 값들은 제거되어야 한다. 
					removePagesFromBuffer(newEndIndex + 1, prevEndIndex);

					// 3) 저장하지 않은 [(H -> Last), (Current - T)] 중  [(Current - T)] 구간에 대해서  구해온 newStart이후
					//    부터 current 시작점(Current - T)에 부족한 값들은  채워야 한다.
					addPagesToBuffer(newStartIndex, prevStartIndex - 1);
					// 4) 저장하지 않은 [(H -> Last), (Current - T)] 중  [(H -> Last)] 구간에 대해서  구해온 newEnd 이전
					//    부터 current 마지막점(H)에 부족한 값들을  채워야 한다.
					addPagesToBuffer(prevEndIndex + 1, newEndIndex);
				}											
			}
		}

		int previousActiveViewIndex = getChildViewIndexByAdapterIndex(_curPageIndex);
		int newActiveView = getChildViewIndexByAdapterIndex(updatedPageIndex);

		// 변경전 active 되었던 view는 비활성화시키고 변경된 index의 view는 보여준다. 

		// 보여지고 있는 view를 숨긴다.			
		if (previousActiveViewIndex != -1)
		{
			View view = getChildAt(previousActiveViewIndex);
			view.setVisibility(View.INVISIBLE);				
		}

		// 새롭게 보여질 view를 보여준다.
		if (newActiveView != -1)
		{

			View view = getChildAt(newActiveView);
			view.setVisibility(View.VISIBLE);				
		}
		
		// updatedPageIndex is already in range here, so this keeps it unchanged.
		_curPageIndex = validateIndex(updatedPageIndex, childCount);				
	}	
	
	private void addPagesToBuffer(int startIndex, int endIndex)
	{
		for (int i = startIndex; i <= endIndex; i++)
		{
			addPageToBuffer(i);
		}				
	}
	
	private void removePagesFromBuffer(int startIndex, int endIndex)
	{
		for (int i = startIndex; i <= endIndex; i++)
		{			
			removePageFromBuffer(i);
		}			
	}
	
	private void addPageToBuffer(int adapterIndex)
	{
		// Only Unloaded pages start loading. Repeated or overlapping ranges cannot load a page
		// twice while it is Loading or Loaded.
		PageBufferState bufferState = _pageBufferStateList.get(adapterIndex);

		if (bufferState == PageBufferState.Unloaded)
		{
			_pageBufferStateList.set(adapterIndex, PageBufferState.Loading);
			loadPageView(adapterIndex);
		}   
	}

	private void removePageFromBuffer(int adapterIndex)
	{
		PageBufferState bufferState = _pageBufferStateList.get(adapterIndex);

		// Only Loaded pages are detached. A page still Loading keeps its state here.
		if (bufferState == PageBufferState.Loaded)
		{
			_pageBufferStateList.set(adapterIndex, PageBufferState.Unloaded);
			removeAttachedPage(adapterIndex);
		}   
	}
	
	private void initAttachedViewList()
	{
		_attachedViewPageIndexList.clear();
	}
	
	private void attachPage(View child, int index)
	{
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();

		if (params == null)
		{
			params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		}

		addView(child, 0, params);

		// Child views are always added at position 0, so the page index is inserted at the front
		// too. This keeps this list in the same order as the children, which
		// getChildViewIndexByAdapterIndex relies on.
		_attachedViewPageIndexList.add(0, index);
	}

	private void removeAttachedPage(int adapterIndex)
	{
		int targetViewIndex = getChildViewIndexByAdapterIndex(adapterIndex);
		
		// index용 view list를 갱신해야 한다.
		if (targetViewIndex != -1)
		{
			_attachedViewPageIndexList.remove(targetViewIndex);
			
			for (Iterator<Integer> iter = _attachedViewPageIndexList.iterator(); iter.hasNext(); )
			{
				Integer viewIndex = iter.next();
				if (viewIndex > adapterIndex)
				{
					viewIndex--;
				}				
			}			
		}
		else
		{
			// This is reached when a page is marked Loaded but has no attached view.
			throw new IllegalArgumentException("Invalid index");
		}
		
		// 실질적으로 해당 view를 parent view 에서 제거한다.
		removeViewAt(targetViewIndex);		
	}
	
	private void loadPageView(int adapterIndex)
	{		
		if (USE_THREAD_FOR_VIEW_LOADING)
		{
			loadViewWithAsyncTask(adapterIndex);
		}
		else
		{
			loadViewInCurThread(adapterIndex);
		}
	}

	private void loadViewWithAsyncTask(int index)
	{		
		new LoadViewTask().execute(index);
	}
	
	private void loadViewInCurThread(int index)
	{
		PageBufferState bufferState = _pageBufferStateList.get(index);
		
		if (bufferState != PageBufferState.Loading)
		{
			return;
		}
		
		// The adapter gets no convertView, so it builds a new view on every load.
		View result = _adapter.getView(index, null, this);
		if (_curPageIndex != index)
		{
			result.setVisibility(View.INVISIBLE);
		}
		else
		{
			result.setVisibility(View.VISIBLE);
		}
				
		attachPage(result, index);				
		
		requestLayout();
		
		if (_hasFlipDirection)
		{
			updateCapturedImage(_curPageIndex, _flipTargetPageIndex);
		}
		
		_pageBufferStateList.set(index, PageBufferState.Loaded);		
	}	
		
	/**
	 * Wraps any index onto the circular range 0..bufferCount-1, e.g. with 5 pages -1 becomes 4 and
	 * 7 becomes 2. The modulo and the loop both need bufferCount above zero.
	 */
	private int validateIndex(int index, int bufferCount)
	{
		// INDEX IS A IN A NORMAL RANGE
		if ((index >= 0) && (index < bufferCount))
		{					
			return index;
		}
			

		int resultIndex = index;
		int lastPageIndex = bufferCount - 1;		
				
		// 1. CASE : ERROR 
		// INDEX EXCEEDS THE LAST PAGE NUMBER INDEX, RETURNING IT JUST IN THE FIRST BACK IN THE CIRCULAR NUMBER LINE.
		// EX) PAGE COUNT : 2 [0,1] , [RESULT WITH COUNT] : 4 => 0, 5 => 1, 6 => 0, 7 => 1
		if (index > lastPageIndex)
		{
			resultIndex = index % bufferCount;
		}
	

		// 2. CASE : ERROR 
		// INDEX IS A NEGATIVE NUMBER (RESULT IS DIFFERENT FROM JAVA MODULAR OPERATION ...)
		while (resultIndex < 0)
		{
			resultIndex = resultIndex + bufferCount;
		}		
			
		
		return resultIndex;
	}
	
	private int getChildViewIndexByAdapterIndex(int adapterIndex)
	{
		int childIndexOfParent = 0;
		
		for (Iterator<Integer> iter = _attachedViewPageIndexList.iterator(); iter.hasNext(); )
		{
			Integer viewIndex = iter.next();
			// The Integer is unboxed, so this compares values.
			if (viewIndex == adapterIndex)
			{
				return childIndexOfParent;
			}

			childIndexOfParent++;
		}
		
		// CANNOT FOUND
		return -1;		
	}
	
	public View getViewByAdapterIndex(int adapterIndex)
	{
		int index = getChildViewIndexByAdapterIndex(adapterIndex);
		if (index == -1)
		{
			return null;
		}

		return this.getChildAt(index);
	}

	private void printCurrentAttachedPage()
	{
		String listLog = "[attachedIndex,adapterIndex] ";		

		Log.d(TAG, "Cur page( #" + _curPageIndex + "), list : " + listLog);

		int i = 0;
		for (Iterator<Integer> iter = _attachedViewPageIndexList.iterator(); iter.hasNext(); )
		{
			View view = getChildAt(i);

			listLog = String.format("[%d/ %d,%s] ", i, iter.next(), view.getTag());
			Log.d(TAG, "\t" + listLog + "visibitly : " + (view.getVisibility() == View.VISIBLE ? "Visible" : "Invisible") + " / " + view.getWidth() + ", " + view.getHeight());
			i++;
		}							
	}
	
	private class LoadViewTask extends AsyncTask<Integer, Void, View>
	{

		private int _position = 0;
		
		@Override
		protected View doInBackground(Integer... params)
		{
			View newChild = null;
			_position = params[0];
			
			try
			{
				// Exceptions from the adapter here are only logged. onPostExecute then retries
				// getView on the UI thread.
				newChild = _adapter.getView(params[0], null, PageFlipView.this);
			}
			catch (Exception e)
			{
				Log.w(TAG, "We got exception while load view", e);
			}
				
			return newChild;
			
		}

		@Override
		protected void onPostExecute(View result)
		{
			// A page that is no longer Loading, e.g. after setAdapter reset the states, is
			// dropped.
			PageBufferState bufferState = _pageBufferStateList.get(_position);
			
			if (bufferState != PageBufferState.Loading)
			{
				return;
			}

			if (result == null)
				result = _adapter.getView(_position, null, PageFlipView.this);
			
			// Only the current page is shown. Other buffered pages stay attached but invisible.
			if (_curPageIndex != _position)
			{
				result.setVisibility(View.INVISIBLE);
			}
			
			else
			{
				result.setVisibility(View.VISIBLE);
			}
					
			attachPage(result, _position);
			
			requestLayout();
			
			// The page that just arrived may be one of the two flip pages that could not be
			// captured before.
			if (_hasFlipDirection)
			{
				updateCapturedImage(_curPageIndex, _flipTargetPageIndex);								
			}
			
			// The page counts as Loaded only once it is attached, so removePageFromBuffer never
			// detaches a view that is not a child.
			_pageBufferStateList.set(_position, PageBufferState.Loaded);
			return;
		}		
	}
	
    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener()
    {
        public boolean onDown(MotionEvent e)
        {
        	// 이전 방향정보를 우선 초기화한다.
        	_hasFlipDirection = false;        		        	

        	// 초기 touch에 대한 velocity를 0으로 맞춘다.
        	_flingVelocities[X_INDEX_OF_VELOCITY_ARRAY] = 0;
        	_flingVelocities[Y_INDEX_OF_VELOCITY_ARRAY] = 0;
        	
			if (_syncEndPageFliping == false && _glView.getVisibility() != View.VISIBLE)
			{
		        _isTouchValid = true;
				
				_glView.onDown(e);
				return false;
			}
			else
			{
				return false;
			}
        }
 
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {   
	        if (_isTouchValid == false || _syncEndPageFliping)
	        {
	        	return false;
	        }
	        
	        // flinging event가 발생한 시점의 velocity를 기록해 놓는다.
        	_flingVelocities[X_INDEX_OF_VELOCITY_ARRAY] = velocityX;
        	_flingVelocities[Y_INDEX_OF_VELOCITY_ARRAY] = velocityY;
	        	
	        return true;
        }        

        public void onLongPress(MotionEvent e)
        {

        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {

	        if (_isTouchValid == false || _syncEndPageFliping)
			{
				return true;
			}		

			return handleScrollEvent(e1, e2, distanceX, distanceY);
		}
        
        public void onShowPress(MotionEvent e) { }        

        public boolean onSingleTapUp(MotionEvent e)
        {
            return false;
        }

    };
}
