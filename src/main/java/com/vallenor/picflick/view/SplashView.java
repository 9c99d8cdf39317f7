/*
 * Draws a splash bitmap scaled to fill a given width and height, cropping the excess evenly from
 * both ends of the overflowing side so the aspect ratio is kept. Nothing is drawn until both a
 * bitmap and a positive size have been set, and each setter invalidates the view.
 */
package com.vallenor.picflick.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class SplashView extends View {

	Bitmap mSplashBitmap = null;
	/**
	 * Only the two- and three-argument constructors set this, by casting the context, which throws
	 * ClassCastException if the context is not an Activity.
	 */
	private Activity ac;
	/**
	 * A value of -1 means no size has been set yet, and onDraw draws nothing.
	 */
	private int screenWidth = -1;
	private int screenHeight = -1;
	
	public SplashView(Context context) {
		super(context);
	}
	
	public SplashView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		ac = (Activity) context;
	}
	
	public SplashView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		ac = (Activity) context;
	}
	
	public void setSplashImage(Bitmap bm)
	{
		mSplashBitmap = bm;
		this.invalidate();
	}
	
	public void setSplashSize(int w, int h)
	{
		this.screenWidth = w;
		this.screenHeight = h;
		this.invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if(mSplashBitmap == null)
			return;
		
		if(screenWidth <= 0 || screenHeight <= 0)
			return;

		int bW = mSplashBitmap.getWidth();
		int bH = mSplashBitmap.getHeight();
		
		float bitScreenRatio = (float)bW/bH;
		float targetScreenRatio = (float)screenWidth/screenHeight;

		
		if(bitScreenRatio > targetScreenRatio)
		{
			// the picture is wider
			int r = (int) ((float)bW - screenWidth*bH/screenHeight);
			
			canvas.drawBitmap(mSplashBitmap, new Rect(r/2, 0, bW-r/2, bH), new Rect(0,0, screenWidth, screenHeight), null);
		}else if(bitScreenRatio < targetScreenRatio)
		{
			// the picture is taller
			int r = (int) ((float)bH -  screenHeight*bW/screenWidth);
			canvas.drawBitmap(mSplashBitmap, new Rect(0, ((int)(r/2.0f)), bW, bH-((int)(r/2.0f))), new Rect(0,0, screenWidth, screenHeight), null);
		}else
		{
			// bitScreenRatio == targetScreenRatio
			canvas.drawBitmap(mSplashBitmap, new Rect(0, 0, bW, bH), new Rect(0,0, screenWidth, screenHeight), null);
		}
	}

}
