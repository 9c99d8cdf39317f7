package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics SDK's tracker, which cannot be had: it keeps what it is given and
 * sends nothing.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	private String accountId;
	private final List<String> hits = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public synchronized void start(String accountId, Context context) {
		this.accountId = accountId;
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		hits.add("event " + category + " " + action + " " + label + " " + value);
	}

	public synchronized void trackPageView(String path) {
		hits.add("page " + path);
	}

	public synchronized boolean setCustomVar(int index, String name, String value) {
		hits.add("var " + index + " " + name + " " + value);
		return true;
	}

	/** Nothing is sent: the kept hits stay until stop. */
	public synchronized boolean dispatch() {
		return accountId != null;
	}

	public synchronized void stop() {
		accountId = null;
		hits.clear();
	}
}
