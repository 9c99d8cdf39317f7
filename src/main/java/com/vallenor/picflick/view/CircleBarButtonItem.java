/*
 * A toolbar button that adds a green count badge on top of the normal button drawing. setNum and
 * resetNum store the count and ask the ToolBar to redraw through updateUI. draw paints the base
 * button first and then the badge, but only when the count is positive: a round circle for 1 to 9,
 * or a wider oval for larger counts. Badge sizes come from dimension resources. This class's
 * private init runs after super(), so mContainer is already set when it is called.
 */
package com.vallenor.picflick.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.vallenor.picflick.R;

public class CircleBarButtonItem extends BarButtonItem {

	private Paint   numPaint 	= null;
	private int     mNum        = 0;
	private Drawable circle		= null;
	private Drawable oval		= null;

	private int circleHeight;
	private int circleWidth;

	public CircleBarButtonItem(ToolBar container, Bitmap defImg, Bitmap disImg, Bitmap selectImg) {
		super(container, defImg, disImg, selectImg);

		init();
	}

	public CircleBarButtonItem(ToolBar container, Bitmap defImg, Bitmap selImg, Bitmap disImg, String bText) {
		super(container, defImg, selImg, disImg, bText);

		init();
	}

	public CircleBarButtonItem(ToolBar container, String bText) {
		super(container, bText);

		init();
	}

	private void init() {

		circle = mContainer.getContext().getResources().getDrawable(R.drawable.icon_green_circle);
		oval   = mContainer.getContext().getResources().getDrawable(R.drawable.icon_green_oval);
		circleWidth = (int) mContainer.getContext().getResources().getDimension(R.dimen.width_circleview);
		circleHeight = (int) mContainer.getContext().getResources().getDimension(R.dimen.height_circleview);

		numPaint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
		numPaint.setColor(Color.WHITE);
		// The text size is a fixed 25 pixels and is not scaled by screen density.
		numPaint.setTextSize(25);			
		numPaint.setTypeface(Typeface.DEFAULT_BOLD);
		numPaint.setAntiAlias(true);
		numPaint.setTextAlign(Align.CENTER);
	}    	                

	public void setNum(int num) {

		mNum = num;
		mContainer.updateUI();
	}

	public void resetNum() {

		mNum = 0;
		mContainer.updateUI();
	}
	
	@Override
	public void draw(Rect canvasRect, Canvas canvas, Paint textPaint, boolean isSelected) {
		super.draw(canvasRect, canvas, textPaint, isSelected);

		if (mNum > 0) {

			// The badge centre sits right of the button centre by half the badge width, so with
			// centerX 50 and circleWidth 40, x is 70.
			int x = canvasRect.centerX() + circleWidth / 2;
			int y = canvasRect.centerY();

			if (mNum <= 9 ) {
				
				// circleHeight is used on both axes, which keeps single-digit badges round.
				circle.setBounds(x - circleHeight / 2, y - circleHeight / 2, x + circleHeight / 2, y + circleHeight / 2);
				circle.draw(canvas);
			} else {
				
				oval.setBounds(x - circleWidth / 2, y - circleHeight / 2, x + circleWidth / 2, y + circleHeight / 2);
				oval.draw(canvas);
			}
			// Ascent is negative and descent is positive, so subtracting half their sum centres
			// the digits on y. For example, ascent -23 and descent 6 give textH -17, and with
			// integer division the baseline becomes y+8.
			int textH = (int)(numPaint.descent() + numPaint.ascent());
			canvas.drawText(String.valueOf(mNum), x, y - textH / 2, numPaint);  		               
		}
	}

	public int getPendingNum() {
		return mNum;
	}
}
