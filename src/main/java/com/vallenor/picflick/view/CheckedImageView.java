/*
 * An ImageView that can paint a check mark over its bottom-right corner. The mark is decoded from
 * a resource in init and can be replaced with setCheckedMarkImage. setChecked only stores the flag
 * and does not invalidate, so the caller has to trigger a redraw before the change shows.
 */
package com.vallenor.picflick.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vallenor.picflick.R;

public class CheckedImageView extends ImageView {
	private Bitmap mCheckedMark = null;
	private boolean isChecked = false;
	Paint p = new Paint();
	
	public CheckedImageView(Context context) {
		super(context);
		init();
	}
	
	public CheckedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CheckedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void init() {
		mCheckedMark = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_select);
		p.setAntiAlias(true);
	}
	
	public void setChecked(boolean checkBoo) {
		
		isChecked = checkBoo;
	}
	
	public boolean isChecked() {
		
		return isChecked;
	}
	
	public void setCheckedMarkImage(Bitmap bm) {
		mCheckedMark = bm;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isChecked && null != mCheckedMark) {
			// The mark is stretched from two thirds of the width and height out to the view's
			// edges, so a 90x90 view draws it in (60,60,90,90).
			canvas.drawBitmap(mCheckedMark, new Rect(0, 0, mCheckedMark.getWidth(), mCheckedMark.getHeight()), 
					new Rect((int)(this.getWidth() * 2 / 3.0f), (int)(this.getHeight() * 2 / 3.0f), this.getWidth(), this.getHeight()), p);
		}
	}
}
