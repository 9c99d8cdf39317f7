/*
 * Carries one image's edit between the crop view and print tasks as public fields that both sides
 * read and write directly. A fresh instance is the unedited state: an identity matrix, zero
 * translation, scale 1 and not valid.
 */
package com.vallenor.structure;

import android.graphics.Matrix;

/**
 * The crop of one image: rotation, translation and zoom on its paper. transX and transY are in the
 * units of the on-screen paper height stored in paperHeight.
 */
public class EditParam {

	/** Pure rotation about the origin. */
	public Matrix matrix = new Matrix();
	public float transX;
	public float transY;
	public float scale = 1.0f;
	public float paperHeight;

	/** True once the user has edited the image. */
	private boolean valid = false;

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
}
