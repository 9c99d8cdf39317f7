/*
 * A toolbar button with three states (Send, Cancel and Pictures) that swaps the images and label
 * its BarButtonItem base draws, and enables or disables itself through its ToolBar. In the
 * Pictures state it also draws a count badge to the right of centre: a circle for one digit and an
 * oval for more. setNum and resetNum only store the count and ask the container to redraw. The
 * Send enable rule is re-checked only when update or changeState runs, so callers must call one of
 * them after changing the count.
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

/**
 * Bottom Bar Button
 *
 */
public class SendBarButtonItem extends BarButtonItem {
	private Bitmap mSendImage;
	private Paint numPaint = null;
	/**
	 * The circle is drawn for counts 1 to 9, and the oval for counts of 10 or more.
	 */
	private Drawable circle = null;
	private  Drawable oval = null;
	private Bitmap mSendSelectImage;
	private Bitmap mSendDisabledImage;
	private Bitmap mCancelImage;
	/**
	 * Pixel sizes from dimension resources, truncated to int. circleHeight is both the circle's
	 * diameter and the oval's height; circleWidth is the oval's width.
	 */
	private int circleWidth,circleHeight;
	private static final String TAG = "SendBarButtonItem";
	private String sendText;
	private String cancelText;
	public enum State {Send, Cancel, Pictures};
	/**
	 * The pending count, which decides whether Send is enabled and what number the badge shows.
	 */
	private int mNum = 0;
	private State mState = State.Send;

	public SendBarButtonItem(ToolBar container, Bitmap sendImage, Bitmap sendSelectImage,
			Bitmap disabledImage, Bitmap cancelImage) {
		// Both labels default to empty strings.
		this(container, sendImage, sendSelectImage, disabledImage, cancelImage, "", "");
	}

	public SendBarButtonItem(ToolBar container, Bitmap sendImage, Bitmap sendSelectImage,
			Bitmap disabledImage, Bitmap cancelImage, String sendText, String cancelText) {
		super(container, sendImage, sendSelectImage, disabledImage);
		circle = container.getContext().getResources().getDrawable(R.drawable.icon_green_circle);
		oval = container.getContext().getResources().getDrawable(R.drawable.icon_green_oval);

		circleWidth = (int)container.getContext().getResources().getDimension(R.dimen.width_circleview);
		circleHeight = (int)container.getContext().getResources().getDimension(R.dimen.height_circleview);
		numPaint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
		numPaint.setColor(Color.WHITE);
		numPaint.setTypeface(Typeface.DEFAULT_BOLD);
		numPaint.setAntiAlias(true);
		numPaint.setTextAlign(Align.CENTER);

		mSendImage = sendImage;
		mSendSelectImage = sendSelectImage;
		mSendDisabledImage = disabledImage;
		mCancelImage = cancelImage;
		this.sendText = sendText;
		this.cancelText = cancelText;
	}

	/**
	 * A text-only form: all four images are null, and the same text is used for every state.
	 */
	public SendBarButtonItem(ToolBar container, String text) {
		super(container, text);
		circle = container.getContext().getResources().getDrawable(R.drawable.icon_green_circle);
		oval = container.getContext().getResources().getDrawable(R.drawable.icon_green_oval);

		circleWidth = (int)mContainer.getContext().getResources().getDimension(R.dimen.width_circleview);
		circleHeight = (int)mContainer.getContext().getResources().getDimension(R.dimen.height_circleview);

		numPaint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
		numPaint.setColor(Color.WHITE);
		numPaint.setTypeface(Typeface.DEFAULT_BOLD);
		numPaint.setAntiAlias(true);
		numPaint.setTextAlign(Align.CENTER);

		mSendImage = null;
		mSendSelectImage = null;
		mSendDisabledImage = null;
		mCancelImage = null;
		this.sendText = text;
		this.cancelText = text;
	}

	public void setNum(int num) {
		// This does not re-check the Send enable state; update or changeState must follow for
		// that.
		mNum = num;
		super.mContainer.updateUI();
	}

	public void resetNum() {
		mNum = 0;
		super.mContainer.updateUI();
	}

	public void update() {
		switch (mState) {
		case Send:
			// In Send, a count of zero disables the button, and any other value, including a
			// negative one, enables it.
			if (mNum == 0) {
				super.mContainer.disableItem(this);
			} else {
				super.mContainer.enableItem(this);
			}
			super.mSelectImage = mSendSelectImage;
			super.mUnselectImage = mSendImage;
			super.mDisabledImage = mSendDisabledImage;
			super.mText = sendText;
			break;
		case Cancel:
			super.mContainer.enableItem(this);
			// Cancel shows the same image whether selected or not, and leaves the disabled image
			// as it was before.
			super.mSelectImage = mCancelImage;
			super.mUnselectImage = mCancelImage;
			super.mText = cancelText;
			break;
		case Pictures:
			// Pictures is enabled whatever the count, and it uses the Send images and text.
			super.mContainer.enableItem(this);
			super.mSelectImage = mSendSelectImage;
			super.mUnselectImage = mSendImage;
			super.mDisabledImage = mSendDisabledImage;
			super.mText = sendText;
			break;
		}
		super.mContainer.updateUI();
	}

	public void changeState(State state) {
		mState = state;
		update();
		super.mContainer.updateUI();
	}

	public State getState() {
		return mState;
	}

	public void draw(Rect rect, Canvas canvas, Paint paint, boolean forceSelect) {
		super.draw(rect, canvas, paint, forceSelect);
		int centerX, centerY;
		// The badge is drawn only in Pictures with a positive count, on top of what the base class
		// drew.
		if ((mState != State.Send) && (mState != State.Cancel) && (mNum > 0)) {
			float textSize; 
			// The badge centre sits half an oval width right of the item centre: for example, with
			// centerX 100 and circleWidth 40, it sits at 120.
			centerX = rect.centerX() + (circleWidth/2);
			centerY = rect.centerY();
			int drawLeft, drawRight, drawTop, drawBottom;
			// With circleWidth 40, circleHeight 24 and centre 120: a count of 5 gets a 24×24 box
			// from 108 to 132, and a count of 12 gets an oval from 100 to 140.
			if (mNum <= 9) {
				drawLeft = centerX - (circleHeight/2);
				drawRight = centerX + (circleHeight/2);
				drawTop = centerY - (circleHeight/2);
				drawBottom = centerY + (circleHeight/2);
				circle.setBounds(drawLeft, drawTop, drawRight, drawBottom);
				circle.draw(canvas);
			} else {
				drawLeft = centerX - (circleWidth/2);
				drawRight = centerX + (circleWidth/2);
				drawTop = centerY - (circleHeight/2);
				drawBottom = centerY + (circleHeight/2);
				oval.setBounds(drawLeft, drawTop, drawRight, drawBottom);
				oval.draw(canvas);
			}

			// The text size is two thirds of the badge height, so a height of 24 gives 16.
			textSize = (drawBottom-drawTop)*2.0f/3.0f;
			numPaint.setTextSize(textSize);
			// Ascent is negative, so subtracting half of descent+ascent from centerY puts the
			// baseline where the glyphs come out vertically centred.
			int yOffset = (int) (numPaint.descent() + numPaint.ascent());
			int y = (centerY) - (yOffset / 2);
			canvas.drawText(mNum+"", centerX, y, numPaint);
		}
	}

	public int getPendingNum() {
		return mNum;
	}
}
