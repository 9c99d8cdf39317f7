/*
 * Shows a bitmap inside a page-shaped frame and lets the user pan, pinch-scale and rotate it,
 * keeping the result in an EditParam that onDraw reads on every frame. A touch-down outside edit
 * mode starts EditWaitTimeThread; 1000 ms later, unless stopWaitForEdit has cleared possibleEdit,
 * it posts MSG_EDIT_BEGIN to editHandler. That message shrinks the frame to 70% of the view height
 * and starts EditFinishTimeCountThread. Each touch resets that thread's counter, and when the
 * counter runs out it posts MSG_EDIT_FINISH. setParm must be called before the first layout,
 * because calculateSize writes into editParam.
 */
package com.vallenor.picflick.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.vallenor.structure.EditParam;
import com.vallenor.utility.Util;

public class CropView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener,
		RotateGestureDetector.OnRotateGestureListener {
	private static final String tag = CropView.class.getSimpleName();

	/**
	 * Static, so the flag is shared by every CropView. ACTION_DOWN sets it and stopWaitForEdit
	 * clears it; MSG_EDIT_BEGIN acts only while it is true.
	 */
	private static boolean possibleEdit = false;

	/**
	 * Fraction of the view height the frame takes in edit mode.
	 */
	private static final float ZOOM = 0.7f;

	/**
	 * Soft pinch limits: onScale stops further growth above 6 and further shrinking below 0.15.
	 */
	final float maxAnimationScale = 6f;

	final float minAnimationScale = 0.15f;

	/**
	 * Hard limits that onScaleEnd clamps to, animating from the overshooting value back into
	 * range.
	 */
	final float maxScale = 5.0f;

	final float minScale = 0.3f;

	/**
	 * View centre, used as the drawing origin so paperRect and dstRect can be centred on (0,0).
	 */
	private int pivotX;

	private int pivotY; 

	private int viewWidth;

	private int viewHeight;

	private int paperWidth;

	private int paperHeight;

	/**
	 * Page width divided by page height, from setPrinterSize; for example 4 by 6 gives 0.667.
	 */
	private float paperRatio = 0.0F;

	/**
	 * Width over height of the bitmap as it appears on screen; landscape bitmaps are drawn rotated
	 * 90 degrees, so their height over width is used instead.
	 */
	private float drawableRatio = 1.0F;

	private float percentage = 1.0F;

	/**
	 * Raw page dimensions, kept to space the grid lines drawn over the frame in edit mode.
	 */
	private float lineW;

	private float lineH;

	Paint drawPaint;

	Bitmap drawBitmap;

	/**
	 * Frame rectangle centred on the origin; dstRect is where the bitmap lands in the same
	 * coordinates, before the edit transform is applied.
	 */
	private Rect paperRect = new Rect();

	private Rect srcRect = new Rect();

	private Rect dstRect = new Rect();

	private boolean editMode = false;

	int mPrevTouchPosX;

	int mPrevTouchPosY;

	int mTouchPosX;

	int mTouchPosY;

	int mActionCode;

	Transformation mTransformation = new Transformation();

	boolean mProcessTouch = false;

	boolean mScaleGesture = false;

	boolean mRotateGesture = false;

	ScaleGestureDetector mScaleGestureDetector;

	RotateGestureDetector mRotateGestureDetector;

	private EditParam editParam;

	float[] values = new float[9];

	boolean landscape = false; 
	private boolean inAnimation = false;

	Animation rotateAnimation;

	Animation scaleAnimation;

	Animation translateAnimation;

	AnimationSet animationSet;

	private PageGallery pageGallery;

	/**
	 * Ticks counted by EditFinishTimeCountThread; onTouchEvent sets it to -1 to restart the
	 * countdown.
	 */
	private volatile int editTimeCount = 0;

	private MotionEvent possibleEditEvent = null;

	private EditFinishTimeCountThread editFinishTimeCountThread = null;

	private boolean editAble = true;

	public CropView(Context context) {
		super(context);
		init(context);
	}

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CropView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Animates from the current rotation, scale and offset back to identity over 300 ms, and does
	 * nothing if an animation is already running. In landscape the offset becomes (transY,
	 * -transX) because the canvas is rotated 90 degrees before the animation matrix is applied,
	 * matching onDraw.
	 */
	public void resumeInitState() {
		if (!inAnimation) {

			float angle = Util.getDegree(editParam.matrix);
			rotateAnimation = new RotateAnimation(angle, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation = new ScaleAnimation(editParam.scale, 1.0f, editParam.scale, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			if (landscape) {

				translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, editParam.transY, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -editParam.transX, Animation.ABSOLUTE, 0);
			} else
				translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, editParam.transX, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, editParam.transY, Animation.ABSOLUTE, 0);
			animationSet = new AnimationSet(true);
			animationSet.addAnimation(rotateAnimation);
			animationSet.addAnimation(scaleAnimation);
			animationSet.addAnimation(translateAnimation);
			doAnimation(true);
		}
	}

	/**
	 * The sizes passed to initialize are what the RELATIVE_TO_SELF pivots of 0.5 resolve against,
	 * so they become 5 px. When resetParams is true, editParam is reset at once, so that onDraw
	 * shows the identity state once the animation has finished.
	 */
	public void doAnimation(boolean resetParams) {
		animationSet.setRepeatCount(0);
		animationSet.setDuration(300);
		animationSet.initialize(10, 10, 10, 10);
		animationSet.startNow();
		inAnimation = true;
		if (resetParams) {
			editParam.transX = 0;
			editParam.transY = 0;
			editParam.scale = 1.0f;
			editParam.matrix.reset();
			editParam.setValid(false);
		}
		postInvalidate();

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewWidth = w;
		viewHeight = h;

		calculateSize();
		super.onSizeChanged(w, h, oldw, oldh);

	}

	/**
	 * Fits the page ratio into the view. For example, a 1080x1920 view with ratio 0.667 gives a
	 * height of 1920 and a width of 1280; that is too wide, so the width becomes 1080 and the
	 * height 1620.
	 */
	public void calculateSize() {
		paperHeight = (int) (viewHeight * percentage);
		paperWidth = (int) (paperHeight * paperRatio);

		if (paperWidth > viewWidth) {
			paperWidth = viewWidth;
			paperHeight = (int) (paperWidth / paperRatio);
		}

		// Before paperRect is overwritten, scales the stored offset by the change in frame width,
		// so the image keeps its place relative to the frame. Going from 1080 to 896 wide
		// multiplies transX and transY by about 0.83.
		if (paperRect.width() != 0) {
			float scale = (float) paperWidth / paperRect.width();
			editParam.transX *= scale;
			editParam.transY *= scale;
		}

		paperRect.left = -paperWidth / 2;
		paperRect.top = -paperHeight / 2;
		paperRect.right = paperWidth / 2;
		paperRect.bottom = paperHeight / 2;
		// Landscape coordinates are taken before the canvas is rotated 90 degrees, which maps (x,
		// y) to (-y, x). The corner (left, bottom) = (paper top, paper right) therefore lands on
		// the frame's top-left corner on screen.
		if (landscape) {

			dstRect.left = paperRect.top;
			dstRect.bottom = paperRect.right;
			if (drawableRatio > paperRatio) {
				dstRect.right = dstRect.left + paperRect.height();
				dstRect.top = (int) (dstRect.bottom - paperRect.height() * drawableRatio);
			} else {
				dstRect.top = dstRect.bottom - paperRect.width();
				dstRect.right = (int) (dstRect.left + paperRect.width() / drawableRatio);
			}
		} else {

			dstRect.left = paperRect.left;
			dstRect.top = paperRect.top;
			// Fills the frame by matching the shorter fit and letting the other side run past the
			// frame, anchored at the top-left. For example, a ratio of 1.5 against 0.667 on a
			// 1080x1620 frame makes right = -540 + 2430 = 1890.
			if (drawableRatio > paperRatio) {
				dstRect.bottom = paperRect.bottom;
				dstRect.right = (int) (dstRect.left + paperRect.height() * drawableRatio);
			} else {
				dstRect.right = paperRect.right;
				dstRect.bottom = (int) (dstRect.top + paperRect.width() / drawableRatio);
			}
		}
		pivotX = viewWidth / 2;
		pivotY = viewHeight / 2;
		editParam.paperHeight = paperHeight;
	}

	public void init(Context context) {
		drawPaint = new Paint();
		drawPaint.setAntiAlias(true);
		drawPaint.setFilterBitmap(true);
		drawPaint.setStrokeWidth(3.0f);
		drawPaint.setColor(Color.WHITE);
		animationSet = new AnimationSet(true);
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
		mRotateGestureDetector = new RotateGestureDetector(context, this);

	}

	public void setPageGallery(PageGallery pageGallery) {
		this.pageGallery = pageGallery;
	}

	/**
	 * The caller picks the orientation. The layout is recomputed only once paperHeight is
	 * non-zero, that is, after the first onSizeChanged.
	 */
	public void setOriginBitmap(Bitmap bm, boolean isLandscape) {
		drawBitmap = bm;
		srcRect.left = 0;
		srcRect.top = 0;
		srcRect.right = bm.getWidth();
		srcRect.bottom = bm.getHeight();

		landscape = isLandscape;
		if (landscape)
			drawableRatio = ((float) srcRect.bottom / (float) srcRect.right);
		else
			drawableRatio = ((float) srcRect.right / (float) srcRect.bottom);
		if (paperHeight != 0)
			calculateSize();
		invalidate();
	}

	/**
	 * Treats the bitmap as landscape only when it is strictly wider than tall, so a square bitmap
	 * is drawn unrotated.
	 */
	public void setOriginBitmap(Bitmap bm) {
		drawBitmap = bm;
		srcRect.left = 0;
		srcRect.top = 0;
		srcRect.right = bm.getWidth();
		srcRect.bottom = bm.getHeight();
		if (srcRect.right > srcRect.bottom) {
			this.landscape = true;
			drawableRatio = ((float) srcRect.bottom / (float) srcRect.right);
		} else {
			this.landscape = false;
			drawableRatio = ((float) srcRect.right / (float) srcRect.bottom);
		}
		if (paperHeight != 0)
			calculateSize();

		invalidate();

	}

	/**
	 * Does not call calculateSize, so the new ratio takes effect at the next size change, bitmap
	 * change or edit-mode switch.
	 */
	public void setPrinterSize(float w, float h) {
		lineW = w;
		lineH = h;
		paperRatio = (w / h);
		postInvalidate();
	}

	/**
	 * Entering edit mode shrinks the frame to ZOOM, and calculateSize rescales the current offset
	 * to match.
	 */
	private void setEditStatus(boolean b) {
		editMode = b;
		if (editMode) {
			percentage = ZOOM;
		} else
			percentage = 1.0f;
		calculateSize();
		postInvalidate();
	}

	public boolean isEditing() {
		return editMode;
	}

	public void setParm(EditParam param) {
		editParam = param;
		postInvalidate();
	}

	public void setEditable(boolean isEditAble) {
		this.editAble = isEditAble;
	}

	public boolean isEditAble() {
		return editAble;
	}

	/**
	 * Interrupting the sleeping wait thread makes it wake early; because possibleEdit is now
	 * false, it then recycles the stored touch event instead of posting MSG_EDIT_BEGIN.
	 */
	public void stopWaitForEdit() {
		possibleEdit = false;
		if (editWaitTimeThread != null && editWaitTimeThread.isAlive()) {
			editWaitTimeThread.interrupt();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (drawBitmap != null) {
			canvas.save();
			canvas.translate(pivotX, pivotY);
			if (editMode) {
				// Uses the Paint's default fill style, so this paints the whole page area white
				// behind the bitmap.
				canvas.drawRect(paperRect, drawPaint);
			}
			if (inAnimation) {
				if (landscape) {

					canvas.rotate(90);
				}
				// getTransformation returns false once the set has finished, which clears
				// inAnimation so the next frame falls back to the static editParam transform.
				inAnimation = animationSet.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
				canvas.concat(mTransformation.getMatrix());

			} else {
				// Rotating before translating means the offset is expressed along the rotated
				// axes, hence (transY, -transX) for an offset that was stored in screen axes.
				if (landscape) {

					canvas.rotate(90);
					canvas.translate(editParam.transY, -editParam.transX);
				} else {
					canvas.translate(editParam.transX, editParam.transY);
				}
				canvas.scale(editParam.scale, editParam.scale);
				canvas.concat(editParam.matrix);
			}
			canvas.drawBitmap(drawBitmap, srcRect, dstRect, null);
			if (editMode) {

				// The dimming and grid are drawn in plain view coordinates after restore. For a
				// 1080x1920 view with an 896x1344 frame, the strips are 92 px at the left and
				// right, and 288 px at the top and bottom (the bottom one 289 px).
				canvas.restore();
				drawPaint.setColor(0x88000000);
				canvas.drawRect(createRect(0, 0, (viewWidth - paperWidth) / 2, viewHeight), drawPaint);
				canvas.drawRect(createRect((int) (viewWidth / 2 + paperWidth / 2f), 0, (viewWidth - paperWidth) / 2, viewHeight), drawPaint);
				canvas.drawRect(createRect((viewWidth - paperWidth) / 2, 0, paperWidth, (viewHeight - paperHeight) / 2), drawPaint);
				canvas.drawRect(createRect((viewWidth - paperWidth) / 2, (int) (viewHeight / 2 + paperHeight / 2f), paperWidth, 1 + (viewHeight - paperHeight) / 2), drawPaint);
				drawPaint.setColor(Color.WHITE);
				drawPaint.setStrokeWidth(1);

				float index;
				// Draws floor(lineH)+1 horizontal lines one page unit apart, offset by the
				// fractional part so the partial cell falls at the top. For lineH 5.5 and height
				// 1344, the spacing is 244 and the lines fall at 122, 366, and so on up to 1342.
				for (index = 0; index < Math.floor(lineH) + 1; index++) {
					int h = (int) (paperHeight / lineH);
					int dis = (int) (h * (lineH - (int) lineH)) + (int) (h * index);
					canvas.drawLine((viewWidth - paperWidth) / 2, (viewHeight - paperHeight) / 2 + dis, (viewWidth + paperWidth) / 2, (viewHeight - paperHeight) / 2 + dis, drawPaint);
				}

				float floorWidth = (float) Math.floor(lineW);
				for (index = 0; index < floorWidth + 1; index++) {
					int w = (int) (paperWidth / lineW);
					int dis = (int) (w * (lineW - (int) lineW)) + (int) (w * index);
					canvas.drawLine((viewWidth - paperWidth) / 2 + dis, (viewHeight - paperHeight) / 2, (viewWidth - paperWidth) / 2 + dis, (viewHeight + paperHeight) / 2, drawPaint);
				}

			} else {
				canvas.restore();
			}
			// Requests another frame while the animation runs, since nothing else redraws it.
			if (inAnimation) {
				invalidate();
			}
		}
	}

	private Rect createRect(int x, int y, int width, int height) {
		return new Rect(x, y, x + width, y + height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		mTouchPosX = (int) event.getX();
		mTouchPosY = (int) event.getY();
		mActionCode = event.getAction();

		if (!editMode) {
			// A second finger while the wait is still pending queues MSG_EDIT_BEGIN right away, so
			// edit mode starts without waiting for the timer.
			if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
				if (possibleEdit) {
					mScaleGestureDetector.onTouchEvent(event);
					mRotateGestureDetector.onTouchEvent(event);
					editHandler.obtainMessage(MSG_EDIT_BEGIN).sendToTarget();
					mScaleGestureDetector.onTouchEvent(event);
					mRotateGestureDetector.onTouchEvent(event);
					postInvalidate();
				}
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				possibleEdit = true;
				// Copied because the framework reuses the dispatched event; the copy lets
				// MSG_EDIT_BEGIN start panning from the original touch point.
				possibleEditEvent = MotionEvent.obtain(event);
				editWaitTimeThread = new EditWaitTimeThread();
				editWaitTimeThread.start();
			}
		} else if (editMode) {

			// Any touch while editing restarts the finish countdown. The finish thread adds one
			// per 1000 ms tick and stops at 1, so editing ends 1 to 2 seconds after the last
			// touch. Both sides hold the view's lock, so a tick cannot undo the reset.
			synchronized (this) {
				editTimeCount = -1;
			}

			switch (mActionCode) {
			case MotionEvent.ACTION_DOWN: {
				touchBegin(mTouchPosX, mTouchPosY);
				break;
			}
			case MotionEvent.ACTION_POINTER_2_UP:
			case MotionEvent.ACTION_POINTER_UP: {
				// Reads the index of the lifted pointer from bits 8 to 15 of the action, then
				// takes the other pointer as the new pan anchor so the next move doesn't jump. For
				// example, if index 0 lifts, the anchor comes from pointer 1.
				int pointerIndex = (0xff00 & mActionCode) >> 8;
				if (pointerIndex == 0)
					pointerIndex = 1;
				else
					pointerIndex = 0;
				mPrevTouchPosX = (int) event.getX(pointerIndex);
				mPrevTouchPosY = (int) event.getY(pointerIndex);
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				touchMoved(mTouchPosX, mTouchPosY);
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				touchEnd(mTouchPosX, mTouchPosY);
				break;
			}
			case MotionEvent.ACTION_UP: {
				// An up with no matching down since the last end still marks editParam as valid
				// before the touch ends.
				if (!mProcessTouch) {
					touchBegin(mTouchPosX, mTouchPosY);
				}
				touchEnd(mTouchPosX, mTouchPosY);

				break;
			}
			}

			// Both detectors see every edit-mode event after the pan handling; their begin
			// callbacks set the flags that make touchMoved stop panning.
			mScaleGestureDetector.onTouchEvent(event);
			mRotateGestureDetector.onTouchEvent(event);
			postInvalidate();
		}
		// Always consumes the event, so the view keeps receiving the rest of each gesture.
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scale = detector.getScaleFactor();
		// Only blocks further shrinking once scale is below 0.15, so a single step can still
		// overshoot; for example, 0.16 times 0.9 gives 0.144.
		if ((editParam.scale < minAnimationScale) && (scale < 1))
			scale = 1.0f;
		if ((editParam.scale > maxAnimationScale) && (scale > 1))
			scale = 1.0f;

		editParam.scale *= scale;

		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {

		if (pageGallery != null) {
			pageGallery.disableMovePage();
		}
		mScaleGesture = true;
		editParam.setValid(true);
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {

		// Clamps to 0.3 through 5 and animates the scale from the unclamped value. Rotation and
		// offset animate from their current values to the same values, so they stay put during the
		// clamp animation.
		float currentScale = editParam.scale;
		if (editParam.scale < minScale)
			editParam.scale = minScale;
		else if (editParam.scale > maxScale) {
			editParam.scale = maxScale;
		}
		if (currentScale != editParam.scale) {

			float angle = Util.getDegree(editParam.matrix);
			rotateAnimation = new RotateAnimation(angle, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation = new ScaleAnimation(currentScale, editParam.scale, currentScale, editParam.scale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			if (landscape) {

				translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, editParam.transY, Animation.ABSOLUTE, editParam.transY, Animation.ABSOLUTE, -editParam.transX, Animation.ABSOLUTE, -editParam.transX);
			} else
				translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, editParam.transX, Animation.ABSOLUTE, editParam.transX, Animation.ABSOLUTE, editParam.transY, Animation.ABSOLUTE, editParam.transY);
			animationSet = new AnimationSet(true);
			animationSet.addAnimation(rotateAnimation);
			animationSet.addAnimation(scaleAnimation);
			animationSet.addAnimation(translateAnimation);

			doAnimation(false);
		}
		mScaleGesture = false;
	}

	@Override
	public boolean onRotate(RotateGestureDetector detector) {
		// Accumulates the detector's rotation into the matrix that onDraw concatenates after the
		// offset and scale.
		editParam.matrix.preConcat(detector.getRotateFactor());
		return true;
	}

	@Override
	public boolean onRotateBegin(RotateGestureDetector detector) {
		// Pauses page swiping during a two-finger gesture.
		if (pageGallery != null) {
			pageGallery.disableMovePage();
		}
		mRotateGesture = true;
		editParam.setValid(true);
		return true;
	}

	@Override
	public void onRotateEnd(RotateGestureDetector detector) {
		mRotateGesture = false;
	}

	public void touchBegin(int posX, int posY) {
		mPrevTouchPosX = posX;
		mPrevTouchPosY = posY;
		mProcessTouch = true;
		editParam.setValid(true);
	}

	public void touchEnd(int posX, int posY) {
		mPrevTouchPosX = posX;
		mPrevTouchPosY = posY;
		mProcessTouch = false;
		mScaleGesture = false;
		mRotateGesture = false;
	}

	/**
	 * Pans only during a single-finger drag in edit mode. For example, moving from (100,200) to
	 * (130,190) adds (30,-10) to the stored offset.
	 */
	public void touchMoved(int posX, int posY) {
		if (mProcessTouch && (editMode) && (!mScaleGesture) && (!mRotateGesture)) {
			final int dx = posX - mPrevTouchPosX;
			final int dy = posY - mPrevTouchPosY;

			editParam.transX += dx;
			editParam.transY += dy;

			mPrevTouchPosX = posX;
			mPrevTouchPosY = posY;
		}
	}

	private class EditFinishTimeCountThread extends Thread {

		@Override
		public void run() {
			// Each pass sleeps 1000 ms and then increments the counter under the view's lock; an
			// interrupt only skips the rest of that sleep. Starting from 0, a single pass reaches
			// the limit of 1.
			while (editTimeCount < EDIT_PREVIEW_SWITCH_TIME) {
				try {
					Thread.sleep(EDIT_WAIT_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				synchronized (CropView.this) {
					editTimeCount++;
				}
			}

			editHandler.sendEmptyMessage(MSG_EDIT_FINISH);
			// Resets the counter so the next edit session starts counting from zero.
			editTimeCount = 0;
		}
	}

	private class EditWaitTimeThread extends Thread {

		@Override
		public void run() {

			try {
				Thread.sleep(EDIT_WAIT_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Re-checks after the wait, because stopWaitForEdit or an edit already in progress may
			// have changed the state in the meantime.
			if (possibleEdit && !editMode) {
				editHandler.sendEmptyMessage(MSG_EDIT_BEGIN);
			} else {
				if (possibleEditEvent != null) {
					possibleEditEvent.recycle();
					possibleEditEvent = null;
				}
			}
		}
	}

	private static final int MSG_EDIT_BEGIN = 1;

	/**
	 * Used both as the wait before editing starts and as the length of one finish-countdown tick.
	 */
	private static final int EDIT_WAIT_TIME = 1000;

	/**
	 * Number of ticks without a touch before editing ends.
	 */
	private static final int EDIT_PREVIEW_SWITCH_TIME = 1;

	private static final int MSG_EDIT_FINISH = 0;

	private EditWaitTimeThread editWaitTimeThread;

	/**
	 * Created with the no-argument Handler, so messages from the worker threads run on the thread
	 * that built the view, where drawing state can be changed.
	 */
	private Handler editHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_EDIT_BEGIN:
				// Checked again because stopWaitForEdit may have run after this message was
				// posted.
				if (possibleEdit) {

					if (pageGallery != null) {
						pageGallery.disableMovePage();
					}

					editParam.setValid(true);

					setEditStatus(true);
					editWaitTimeThread = null;
					if (possibleEditEvent != null) {
						// Uses the stored down event as the pan anchor, so a finger still resting
						// on the image drags from where it first touched.
						touchBegin((int) possibleEditEvent.getX(), (int) possibleEditEvent.getY());
					}
					editFinishTimeCountThread = new EditFinishTimeCountThread();
					editFinishTimeCountThread.start();
				}
				break;
			case MSG_EDIT_FINISH:
				if (pageGallery != null) {
					pageGallery.enableMovePage();
				} else {
					Log.e(tag, "parent null");
				}
				// Restores the full-size frame; calculateSize scales the stored offset back up to
				// match.
				setEditStatus(false);
				editFinishTimeCountThread = null;
				break;
			default:
				break;
			}
		}
	};

	public interface OnEditChangedListener {
		public void onEditChanged(CropView cropView, boolean isEditing);
	}

}
