/*
 * A toolbar button that holds unselected, selected and disabled bitmaps plus a label, and paints
 * itself into whatever rect its ToolBar passes to draw. Drawing picks the image from two pieces of
 * state: a selected item gets the highlight bitmap behind it and its selected image, otherwise the
 * enabled flag chooses between the unselected and disabled images. The label is then painted white
 * or grey from the same enabled flag. The constructors run init, which reads the highlight bitmap
 * through the container's context, so the container must already have one. Items compare equal
 * only by an id taken from a static counter at construction.
 */
package com.vallenor.picflick.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.vallenor.picflick.R;

public class BarButtonItem {
			
	public static final float TEXT_SIZE = 0.14f;
	/**
	 * Height of the icon as a fraction of the rect height.
	 */
	private static final float ICON_SIZE = 0.6f; 
	/**
	 * Vertical centre of the icon as a fraction of the rect height, so 40 for a height of 100.
	 */
	private static final float ICON_POINT = 0.4f;
	/**
	 * Text baseline as a fraction of the rect height, so 95 for a height of 100.
	 */
	private static final float TEXT_POINT = 0.95f;
	
	/**
	 * Counter shared by every item, so ids are unique only within one process and one class load.
	 */
	private static int id = 0;
	/**
	 * Field initializers run before the constructor body, so this copies the counter before the
	 * constructor's id++: the first item gets 0 and the second gets 1.
	 */
	private int mId = id;
	
	protected Bitmap    mUnselectImage  = null;
	protected Bitmap	mSelectImage	= null;
	protected Bitmap    mDisabledImage     = null;
	protected String    mText       = "";
	
	private boolean isEnabled = true;
	
	private Bitmap      highlightbitmap   = null;
	protected ToolBar       mContainer     = null;
	private Rect        highlightRect = null;
	
	/**
	 * Here the second bitmap is the disabled one and the third is the selected one, which is the
	 * reverse of the five-argument constructor.
	 */
	public BarButtonItem(ToolBar container, Bitmap defImg, Bitmap disImg, Bitmap selectImg) {
		
		id++;
		mUnselectImage = defImg;
		mSelectImage   = selectImg;
		mDisabledImage    = disImg;
		init(container);
	}
	
	public BarButtonItem(ToolBar container, Bitmap defImg, Bitmap selImg, Bitmap disImg, String bText) {
		
		id ++;
		mUnselectImage = defImg;
		mSelectImage   = selImg;
		mDisabledImage    = disImg;
		
		mText = bText;
		init(container);
	}
	
	/**
	 * A text-only item leaves every image null, so draw paints only the label, plus the highlight
	 * when the item is selected.
	 */
	public BarButtonItem(ToolBar container, String bText) {
		
		id ++;
		mText = bText;
		init(container);
	}
	
	private void init(ToolBar container) {
		
		mContainer     = container;
		highlightbitmap   = BitmapFactory.decodeResource(container.getContext().getResources(), R.drawable.icon_toolbar_highlight);		
		// The source rect covers the whole highlight bitmap, so draw stretches it to fill
		// canvasRect.
		highlightRect = new Rect(0, 0, highlightbitmap.getWidth(), highlightbitmap.getHeight());
		
	}
	
	public void setUnselectImage(Bitmap img) {

		mUnselectImage = img;
	}
	public Bitmap getUnselectImage() {
		return mUnselectImage;
	}

	public void setSelectImage(Bitmap img) {

		mSelectImage = img;
	}
	public Bitmap getSelectImage() {
		return mSelectImage;
	}
	
	public void setText(String text) {
		
		this.mText = text;
	}
	public String getText() {
		
		return this.mText;
	}
	
	public void enabled() {
			
		isEnabled = true;
	}
	public void disabled() {
				
		isEnabled = false;
	}
	
	public boolean isEnabled() {
		
		return isEnabled;
	}
	
	public void draw(Rect canvasRect, Canvas canvas, Paint textPaint, boolean isSelected) {			

		Bitmap bitmap = null;
		
		// Selection is checked before the enabled flag, so a disabled item that is selected still
		// shows its selected image, although its label is drawn grey.
		if (isSelected) {
			
			canvas.drawBitmap(highlightbitmap, highlightRect, canvasRect,null);
			bitmap = mSelectImage;
		} else {
			
			if (isEnabled) {
				
				bitmap = mUnselectImage;
			} else {
				
				bitmap = mDisabledImage;
			}
		}
		
		// The icon is scaled to 60% of the rect height and keeps its aspect ratio. With height 100
		// and a 50x40 bitmap, it comes out 75 wide and 60 tall. A text-only item draws no icon.
		if (bitmap != null) {
			float resizeWidth = ((float)canvasRect.height() / (float)bitmap.getHeight()) * ICON_SIZE * (float)bitmap.getWidth();
			float resizeHeight = (float)canvasRect.height() * ICON_SIZE;
			Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			RectF dst = new RectF(canvasRect.centerX() - resizeWidth / 2, 
					              (float)canvasRect.height() * ICON_POINT - resizeHeight / 2, 
					              canvasRect.centerX() + resizeWidth / 2,
					              (float)canvasRect.height() * ICON_POINT + resizeHeight / 2);
			canvas.drawBitmap(bitmap, src, dst, null);
		}
		
		if (isEnabled) {
			textPaint.setColor(Color.WHITE);
		} else {
			textPaint.setColor(0xFF7E7E7E);
		}
		// The x value is the rect centre, so the label is centred only if the caller's textPaint
		// uses centre alignment.
		canvas.drawText(mText, canvasRect.centerX(), 
				        canvasRect.height() * TEXT_POINT,
				        textPaint);
	}
	
	/**
	 * Two items match only if their ids are equal, so separately built items with the same images
	 * and text are never equal.
	 */
	@Override
	public boolean equals(Object other) {
		
		if (other != null && other instanceof BarButtonItem) {
			
			BarButtonItem item = (BarButtonItem) other;
			return item.mId == mId;
		} else {
			
			return false;
		}
	}

}
