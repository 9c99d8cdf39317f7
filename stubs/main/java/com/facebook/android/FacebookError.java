package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's error from the Graph API.
 */
public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept in this stub; the SDK's FacebookError can also carry an error type
	 * and code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
