/*
 * A standalone view that draws the same green count badge, sized to its own bounds. setNum stores
 * the count and calls postInvalidate, so it can be called from any thread. onDraw paints nothing
 * when the count is zero or negative. For counts of 1 to 9 it draws a circle, and for larger
 * counts it draws an oval, then the number in white on top.
 */
package com.vallenor.picflick.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.vallenor.picflick.R;

public class CircleView extends View {

	public int num = 0;  
	private Drawable circle = null;
	private Drawable oval   = null;
	private Paint p = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);

	public CircleView(Context context) {
		super(context);
		init();
	}

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		circle = getContext().getResources().getDrawable(R.drawable.icon_green_circle);
		oval   = getContext().getResources().getDrawable(R.drawable.icon_green_oval);
	}

	public void setNum(int num) {
		this.num = num;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (num > 0) {

			p.setAntiAlias(true);

			if (num <= 9) {
				final int w = getWidth();
				final int h = getHeight();
				// The circle is a square with side h, centred horizontally. For a 60x40 view, l is
				// 10 and the bounds are (10,0,50,40).
				final int l = (w - h) / 2;

				circle.setBounds(l, 0, l + h, h);
				circle.draw(canvas);
			} else {
				
				// The cast requires that the oval resource be a bitmap drawable, because its pixel
				// size is needed for the aspect ratio.
				Bitmap ovalBitmap = ((BitmapDrawable) oval).getBitmap();
				int originW = ovalBitmap.getWidth();
				int originH = ovalBitmap.getHeight();
				
				int w = getWidth();
				// The oval fills the full width and keeps its aspect ratio. For an 80x40 bitmap in
				// a 60x40 view, h is 30 and t is 5.
				int h = (int) (1.0f * originH / originW * w);
				int t = (int) ((getHeight() - h) / 2.0f);
				
				oval.setBounds(0, t, w, t + h);
				oval.draw(canvas);
			}

			p.setColor(Color.WHITE);
			// The digits are two thirds of the view height, and the baseline is centred by the
			// same ascent and descent adjustment used by the toolbar badge.
			p.setTextSize((int) (getHeight() * 2.0 / 3));			
			p.setTextAlign(Align.CENTER);
			canvas.drawText(String.valueOf(num), getWidth() / 2, getHeight() / 2 - (p.descent() + p.ascent()) / 2, p);
		}
	}
}
