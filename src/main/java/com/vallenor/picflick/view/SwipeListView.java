/*
 * A ListView that reports a clear horizontal swipe over an item to an OnItemSwipeListener, and
 * touches that start outside any item to an OnNothingClickListener. onInterceptTouchEvent keeps a
 * copy of each ACTION_DOWN and resets the swipe flags. It takes the gesture from child views once
 * the horizontal movement passes twice the touch slop. onTouchEvent reads that stored down event
 * without a null check, so it relies on an ACTION_DOWN having passed through interception first.
 * At most one swipe is reported per gesture, and anything that is not a swipe goes to ListView for
 * normal scrolling and clicks.
 */
package com.vallenor.picflick.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class SwipeListView extends ListView {
	private OnItemSwipeListener mListener = null; 
	private OnNothingClickListener mNothingListener = null;
	/**
	 * Copied with MotionEvent.obtain so the down coordinates stay valid after the framework reuses
	 * the original event.
	 */
	private MotionEvent mLastDownEvent;
	
	private boolean isSwippingPossible = false;
	/**
	 * Set once a swipe has been reported; it blocks further swipe checks until ACTION_UP.
	 */
	private boolean isSwipped = false;

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
	public SwipeListView(Context context) {
		super(context);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnItemSwipeListener(OnItemSwipeListener l) {
		mListener = l;
	}
	public void removeOnItemSwipeListener() {
		mListener = null;
	}
	public void setOnNothingClickListener(OnNothingClickListener l) {
		mNothingListener = l;
	}
	public void removeOnNothingClickListener() {
		mNothingListener = null;
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean bResult = false;
		switch(ev.getAction())
		{
		
			case MotionEvent.ACTION_DOWN:
				mLastDownEvent = MotionEvent.obtain(ev);
				isSwippingPossible = true;
				isSwipped = false;
				break;
			case MotionEvent.ACTION_MOVE:
				final float dX =  ev.getX() - mLastDownEvent.getX();
				// Past twice the slop, the gesture is stolen from the children. Smaller moves fall
				// through to the default case and let ListView decide.
				if (Math.abs(dX) > ViewConfiguration.getTouchSlop() * 2)
				{
					bResult = true;
					break;
				}
			default:
				bResult = super.onInterceptTouchEvent(ev);
				break;
		}
		return bResult;
	}


	@Override
	public boolean onTouchEvent(MotionEvent ev) {		
		boolean bResult = true;
		// find the item at the last ACTION_DOWN
		int startposition = pointToPosition((int)mLastDownEvent.getX(), (int)mLastDownEvent.getY());
		// For a gesture that began outside every item, this runs on each of its events, so the
		// listener can be called several times. Those events never reach ListView and are reported
		// as handled.
		if (startposition == -1) {
			if (mNothingListener != null)
			{
				mNothingListener.onNothingClick(this);
			}
		} else {
			
			switch(ev.getAction())
			{
			case MotionEvent.ACTION_MOVE:
				if (!isSwipped)
				{
					if (isSwippingPossible)
					{
						// Integer division happens before the float conversion: for example, a
						// width of 481 gives 120.
						final float CONDITION_MOVE_LEFT		= getWidth() / 4; //Quater window width
						final float CONDITION_MOVE_VER_HOR	= 2;
						
						boolean bHorizontalSwipe, bCondition2;
						final float dX =  ev.getX() - mLastDownEvent.getX();
						final float dY =  ev.getY() - mLastDownEvent.getY();
						bHorizontalSwipe =  Math.abs(dX) > CONDITION_MOVE_LEFT;
						// The swipe must be mostly horizontal: dX 150 and dY 50 give 3, which
						// passes. When dY is 0 the float ratio is infinite and passes; when both
						// are 0 it is NaN and fails.
						bCondition2 = Math.abs(dX/dY) > CONDITION_MOVE_VER_HOR;
						
						if (bHorizontalSwipe && bCondition2)
						{
							boolean bRightSwipe = (dX > 0);
							int position = pointToPosition((int)mLastDownEvent.getX(), (int)mLastDownEvent.getY());
							if (mListener != null && position != -1)
							{
								mListener.onItemSwipe(this, position, bRightSwipe);
							}
							// Later MOVE events are then consumed without reaching ListView until
							// the finger lifts.
							isSwipped = true;
						}
						else
						{
							//If swipe is not possible now, maybe next time it will fire scrollavle
							bResult = super.onTouchEvent(ev);
						}
					}
					else
					{
						//If swipe is no longer possible
						bResult = super.onTouchEvent(ev);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// This reduces to !isSwipped, so after a swipe the UP is not passed to ListView
				// and no item click fires.
				bResult = (isSwippingPossible && !isSwipped) || !isSwipped;
				isSwippingPossible = false;
				isSwipped = false;
				if (bResult)
				{
					bResult = super.onTouchEvent(ev);
				}
				else
				{
					bResult = false;
				}
				break;
			default:
				bResult = super.onTouchEvent(ev);
				break;
			}
		}
		return bResult;
	}
	
	public interface OnNothingClickListener
	{
		public void onNothingClick(SwipeListView p);
	}
	public interface OnItemSwipeListener
	{
		public void onItemSwipe(SwipeListView p, int position, boolean bIsRightSwipe);
	}
}
