/*
 * A Gallery that forwards its fling, scroll, touch and tap callbacks to an attached
 * ImageSwitchActivity after passing them to the Gallery itself. While move-paging is disabled, the
 * horizontal scroll distance is replaced by zero for both receivers. Flings are always passed on
 * with a fixed horizontal velocity of 10. The view intercepts every touch, so events reach this
 * view's onTouchEvent and not its children.
 */
package com.vallenor.picflick.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.vallenor.picflick.ImageSwitchActivity;

public class PageGallery extends Gallery implements GestureDetector.OnDoubleTapListener
{
	@SuppressWarnings("unused")
	private static final String tag = PageGallery.class.getSimpleName();
	/**
	 * When false, onScroll hands a horizontal distance of zero to both the Gallery and the
	 * listener.
	 */
	private boolean scrollable = true;
	private GestureDetector mGestureDetector;
	private ImageSwitchActivity mGestureListener;
	
	public PageGallery(Context context)
	{
		super(context);
		init(context);
	}
	
	public PageGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public PageGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context)
	{
		this.setClickable(true);
		this.setLongClickable(true);
		this.setFocusable(true);
		mGestureDetector = new GestureDetector(this);
		// Long-press detection is switched off on this detector.
		mGestureDetector.setIsLongpressEnabled(false);
	}
	
	public void disableMovePage()
	{
		scrollable = false;
	}
	
	public void enableMovePage()
	{
		scrollable = true;
	}
	
	public int getIndex()
	{
		return computeHorizontalScrollOffset();
	}
	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		// The real velocityX is dropped, and both the Gallery and the listener get 10; returning
		// false leaves the event unconsumed by this callback.
		super.onFling(e1, e2, 10, velocityY);
		if (mGestureListener != null)
			mGestureListener.onFling(e1, e2, 10, velocityY);
		return false;
	}
	
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY)
	{
		float dis;
		// For example, distanceX 30 becomes 0 while paging is disabled, and distanceY is always
		// passed through unchanged.
		if (scrollable)
		{
			dis = distanceX;
		} else
		{
			dis = 0;
		}
		super.onScroll(e1, e2, dis, distanceY);
		if (mGestureListener != null)
		{
			mGestureListener.onScroll(e1, e2, dis, distanceY);
		}
		return false;
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		// The listener sees each event before the Gallery does; returning true keeps the rest of
		// the gesture coming to this view.
		if (mGestureListener != null)
		{
			mGestureListener.onTouchEvent(event);
		}
		super.onTouchEvent(event);
		return true;
	}
	
	public boolean onInterceptTouchEvent (MotionEvent ev)
	{
		// Returning true for every event takes all touches from child views.
		return true;
	}
	public void setOnGestureLister(ImageSwitchActivity l)
	{
		mGestureListener = l;
	}
	
	public boolean onDoubleTap(MotionEvent e)
	{
		if (mGestureListener != null)
		{
			mGestureListener.onDoubleTap(e);
		}
		return true;
	}
	
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		return false;
	}
	
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		if (mGestureListener != null)
		{
			mGestureListener.onSingleTapConfirmed(e);
		}
		return true;
	}
}
