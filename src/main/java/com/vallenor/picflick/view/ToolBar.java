/*
 * An ImageView that draws a row of equal-width BarButtonItems, tracks the selected one, and turns
 * touch-downs into tab-change callbacks. The column width is recomputed in addItem and
 * onSizeChanged. onDraw sizes the label text once, then hands each item its rectangle, the shared
 * text paint and its selected flag. A press on another enabled tab switches the selection only
 * when a listener is set and more than 500 ms have passed since the last accepted press. Tabs
 * marked as repeat-click tabs report a press on themselves again even while they are already
 * selected.
 */
package com.vallenor.picflick.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;

public class ToolBar extends ImageView {
	public interface OnTabChangedListener {
		public void OnTabChanged(ToolBar toolbar, int item);
	}

	/**
	 * The time of the last recorded press; the debounce in onTouchEvent compares against it.
	 */
	public long oldTime;

	private ArrayList<BarButtonItem> items = new ArrayList<BarButtonItem>();
	private float textSize = 0;
	int viewHeight;
	int viewWidth;
	/**
	 * Integer width, so spare pixels are left at the right: a width of 481 with 4 items gives 120
	 * each.
	 */
	int itemWidth;
	private Paint textPaint;
	private Paint selectPaint;
	private int selectedItem = 0;
	private int repeatClickTabIndex = -1;
	/**
	 * Two separate repeat-click slots; -1 means no tab is marked.
	 */
	private int repeatClickTab = -1;
	private final static long REPEAT_CLICK_TIME_DIFFERENCE = 500; // Ms - presses within this time of the previous one are ignored

	private OnTabChangedListener mLS = null;

	public ToolBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ToolBar(Context context) {
		super(context);
		init();
	}

	public void setOnTabChangedListener(OnTabChangedListener l) {
		mLS = l;
	}

	public void unregisterTabChangedListener() {
		mLS = null;
	}

	public void setItem(int index) {
		// Changes the selection without calling the listener.
		selectedItem = index;
		postInvalidate();
	}
	
	public int getSelectedItem() {
		return selectedItem;
	}
	
	private void init()
	{
		selectPaint = new Paint();
		selectPaint.setColor(0x88000000);
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textSize = 0;
		// Starting at construction time, a press in the first 500 ms is ignored.
		oldTime = System.currentTimeMillis();
	}

	public void addItem(BarButtonItem item) {
		items.add(item);
		// Before the first layout viewWidth is 0, so itemWidth stays 0 until onSizeChanged
		// recomputes it.
		itemWidth = viewWidth / items.size();
		postInvalidate();
	}

	public void enableItem(BarButtonItem item) {
		Iterator<BarButtonItem> it = items.iterator();
		while(it.hasNext()) {
			BarButtonItem aitem = it.next();
			// Only the first equal item is changed, and nothing is invalidated here;
			// SendBarButtonItem.update calls updateUI afterwards.
			if (aitem.equals(item)) {
				aitem.enabled();
				break;
			}
		}
	}

	public void disableItem(BarButtonItem item) {
		Iterator<BarButtonItem> it = items.iterator();
		while(it.hasNext()) {
			BarButtonItem aitem = it.next();
			if (aitem.equals(item)) {
				aitem.disabled();
				break;
			}
		}
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewHeight = h;
		viewWidth = w;
		// This skips the division while the bar has no items.
		if (items.size() != 0)
			itemWidth = viewWidth / items.size();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void enableItem(int index) {
		// An index out of range throws IndexOutOfBoundsException from the list.
		BarButtonItem item = items.get(index);
		item.enabled();
		postInvalidate();
	}
	
	public void disableItem(int index) {
		BarButtonItem item = items.get(index);
		item.disabled();
		postInvalidate();
	}
	
	public void setRepeatClickTabIndex(int index) {
		repeatClickTabIndex = index;
	}
	
	public void setRepeatClickTab(int index) {
		repeatClickTab = index;
	}
	
	/**
	 * Clears repeatClickTabIndex whatever index is passed; repeatClickTab keeps its value.
	 */
	public void removeRepeatClickTab(int index) {
		repeatClickTabIndex = -1;
	}
	
	protected void onDraw (Canvas canvas) {

		super.onDraw(canvas);

		// Text size is worked out only on the first draw with items. It starts at 14% of the item
		// width and drops by 1 until the widest label fits the item width and a quarter of the
		// view height. Later label or size changes are not re-measured.
		if (textSize == 0 && items.size() > 0) {
			Rect textBound = new Rect();
			Rect textBoundTmp = new Rect();
			int index = 0;

			// For example, itemWidth 120 gives a starting size of 16.8.
			textSize = (itemWidth * 0.14f);			
			textPaint.setTextSize(textSize);

			if (items.size() > 0) {
				String str = items.get(0).getText();
				textPaint.getTextBounds(str, 0, str.length(), textBound);
			}

			// Keeps the widest measured label; on a tie the earlier label wins.
			for (int i = 1; i < items.size(); i++) {
				String str = items.get(i).getText();
				textPaint.getTextBounds(str, 0, str.length(), textBoundTmp);
				if (textBound.width() < textBoundTmp.width()) {
					textBound.left = textBoundTmp.left;
					textBound.right = textBoundTmp.right;
					textBound.top = textBoundTmp.top;
					textBound.bottom = textBoundTmp.bottom;
					index = i;
				}
			}

			String strLongest = items.get(index).getText();
			// With viewHeight 80, the label height must not exceed 20. The size never goes below
			// 1, even if the label still does not fit.
			while( ((textBound.width() > itemWidth) || (textBound.height() > viewHeight*0.25f)) && (textSize > 1)) {
				textSize-=1;
				textPaint.setTextSize(textSize);
				textPaint.getTextBounds(strLongest, 0, strLongest.length(), textBound);
			}
		}

		for (int i = 0; i <  items.size(); i++) {
			// Uses the current getHeight() instead of the stored viewHeight.
			Rect rect = new Rect(i * itemWidth, 0, (i + 1) * itemWidth, this.getHeight());
			boolean selected = (i == selectedItem);
			items.get(i).draw(rect, canvas, textPaint, selected);
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		float xCord = event.getX();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			for (int i = 0; i < items.size(); i++) {
				// Columns use float division, so touch bounds can differ by a fraction of a pixel
				// from the drawn integer rectangles: with width 481 and 4 items, column 1 spans
				// 120.25 to 240.5.
				if (xCord >= (float)this.getWidth()/(items.size())*i && 
						xCord < (float)this.getWidth()/(items.size())*(i+1)) {
					if (items.get(i).isEnabled()) {
						// A repeat press fires the listener again without changing the selection.
						// oldTime is updated even when the press is ignored, so rapid taps keep
						// pushing the window forward.
						if (((repeatClickTabIndex == i) && (selectedItem == repeatClickTabIndex)) ||
								((repeatClickTab == i) && (selectedItem == repeatClickTab)) ) {
							long newTime = System.currentTimeMillis();										
							if ((newTime - oldTime) > REPEAT_CLICK_TIME_DIFFERENCE) {
								if (mLS != null) {
									mLS.OnTabChanged(this, i);
								}
							} //else ignore
							oldTime = newTime;
						} else 
						if(selectedItem != i){
							long newTime = System.currentTimeMillis();
							if ((newTime - oldTime) > REPEAT_CLICK_TIME_DIFFERENCE) {
								if (mLS != null) {
									mLS.OnTabChanged(this, i);
									oldTime = newTime;
									selectedItem = i;
									this.postInvalidate();
								}
							} //else ignore
						} else {
							//Do nothing
						}
					} else {
						//Do nothing
					}
					// Every event is consumed, but only ACTION_DOWN acts.
					return true;
				}
			}
		}
		return true;
	}

	public void updateUI() {
		// Unlike postInvalidate used elsewhere in this class, invalidate must be called on the UI
		// thread.
		this.invalidate();
	}
}
