package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's session. Facebook's sign-in service is not rebuilt here:
 * authorize signs in at once with a new token that expires in 60 days.
 */
public class Facebook {
	private static final long SESSION_TIME = 60L * 24 * 60 * 60 * 1000;

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();

		/** The user backed out of the sign-in. */
		void onBackPressed();
	}

	/** Told when a token has been extended; this stand-in never extends one. */
	public interface ServiceListener {
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	/** A token that has not expired; an expiry of 0 never expires. */
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * Signs in: the token and expiry are set first, then the listener is told on the UI thread.
	 */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		accessToken = appId + "-" + UUID.randomUUID();
		accessExpires = System.currentTimeMillis() + SESSION_TIME;
		final Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(SESSION_TIME / 1000));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/** No sign-in activity is started, so there is no result to take. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Always false here, where the SDK may bind to the Facebook app's service to refresh the token
	 * and tells whether it did.
	 */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener serviceListener) {
		return false;
	}

	/** Ends the session held in memory. */
	public String logout(Context context) throws MalformedURLException, IOException {
		// No request is made and "true" is always returned, unlike the SDK, which asks the Graph
		// API to expire the session and clears cookies.
		accessToken = null;
		accessExpires = 0;
		return "true";
	}
}
