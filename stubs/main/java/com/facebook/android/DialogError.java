package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's error from the sign-in dialog.
 */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept in this stub; the SDK's DialogError also carries an error code and
	 * the failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
