/*
 * Follows the line from the first pointer to the second, by index, and reports how its angle
 * changes between move events. A gesture begins on a second-finger down only if onRotateBegin
 * returns true, and any finger lifting or a cancel ends it. If onRotate returns false, the
 * previous angle is kept, so the next delta covers the whole turn since the last accepted event.
 */
package com.vallenor.picflick.view;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;

import com.vallenor.utility.Util;

/**
 * Detects the turn of two fingers. Each onRotate is given the rotation since the previous one, as a
 * rotation matrix about the origin.
 */
public class RotateGestureDetector {
	public interface OnRotateGestureListener {
		public boolean onRotate(RotateGestureDetector detector);

		public boolean onRotateBegin(RotateGestureDetector detector);

		public void onRotateEnd(RotateGestureDetector detector);
	}

	private final OnRotateGestureListener listener;
	private boolean inProgress = false;
	private float prevAngle;
	/**
	 * The last turn in degrees, already brought into the range -180 to 180; getRotateFactor reads
	 * it.
	 */
	private float delta;

	public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// A repeated second-finger event while rotating is ignored.
			if (!inProgress && event.getPointerCount() >= 2) {
				prevAngle = angle(event);
				inProgress = listener.onRotateBegin(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (inProgress && event.getPointerCount() >= 2) {
				float angle = angle(event);
				// For example, prevAngle 170 and angle -170 give -340, which the check below turns
				// into 20.
				delta = angle - prevAngle;
				// The turn across the -180/180 seam is the short way round.
				if (delta > 180) {
					delta -= 360;
				} else if (delta < -180) {
					delta += 360;
				}
				if (listener.onRotate(this)) {
					prevAngle = angle;
				}
			}
			break;
		// Any finger lifting ends the turn, even a third finger while two stay down.
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (inProgress) {
				inProgress = false;
				listener.onRotateEnd(this);
			}
			break;
		}
		// Always reports the event as handled.
		return true;
	}

	public Matrix getRotateFactor() {
		return Util.getRotateMatrix(delta);
	}

	private static float angle(MotionEvent event) {
		// atan2 of the second pointer's offset from the first gives degrees from -180 to 180.
		// Screen y grows downward, so a positive change turns clockwise on screen.
		return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
	}
}
