/*
 * Parameters, plus the access token when the session is valid, are URL-encoded into the query on
 * the caller's thread. The fetch and the listener call run on the new thread with null state, and
 * this stub never calls onFacebookError.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the Facebook SDK's request runner: each request is a GET of the Graph path under
 * the base that the system property picflick.graph names (Facebook's Graph host by default), on a
 * new thread; the body, an error body too, goes to onComplete.
 */
public class AsyncFacebookRunner {
	private final Facebook facebook;

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(final String graphPath, Bundle parameters, final RequestListener listener) {
		final StringBuilder query = new StringBuilder("format=json");
		try {
			for (String key : parameters.keySet()) {
				query.append('&').append(key).append('=').append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
			}
			if (facebook.isSessionValid()) {
				query.append("&access_token=").append(URLEncoder.encode(facebook.getAccessToken(), "UTF-8"));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL(System.getProperty("picflick.graph", "https://graph.facebook.com/") + graphPath + "?" + query);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n; in != null && (n = in.read(buffer)) > 0;) {
						body.write(buffer, 0, n);
					}
					connection.disconnect();
					listener.onComplete(body.toString("UTF-8"), null);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, null);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, null);
				} catch (IOException e) {
					listener.onIOException(e, null);
				}
			}
		}.start();
	}
}
