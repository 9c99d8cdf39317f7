/*
 * Wraps the analytics tracker in the app lifecycle and sends its collected data in the background.
 * onCreate must run first: it starts the tracker and creates the single-thread executor. Each
 * onResume queues this Runnable, which dispatches every TIME_SEND_DATA seconds until onPause sets
 * stopped. onPause also dispatches once and then stops the tracker. Every tracking and dispatch
 * call happens only while handsetInfo.isHelpUs is true, and events use the md5 of phoneId as their
 * category.
 */
package com.vallenor.utility;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.vallenor.app.LifeCycle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleAnalytic implements Runnable, LifeCycle {

	private static final String tag = GoogleAnalytic.class.getSimpleName();
	private Context mContext;
	private HandsetInfo handsetInfo;
	private GoogleAnalyticsTracker tracker;
	private ExecutorService executor;
	
	private boolean stopped = false;

	public void stop() {
	}

	public void trackEvent(String action, String label, int value) {

		if (handsetInfo.isHelpUs) {
			android.util.Log.i(tag, "Track event: category[" + Util.md5(handsetInfo.phoneId)
					+ "] action[" + action + "] label[" + label + "] value["
					+ value + "]");

			tracker.trackEvent(Util.md5(handsetInfo.phoneId), action, label,
					value);
		}
	}

	public void trackPageView(String path) {
		if (handsetInfo.isHelpUs) {
			android.util.Log.i(tag, "Trace PageView [" + path + "]");
			tracker.trackPageView(path);
		}
	}

	public void setCustomVar(int index, String name, String value) {
		if (handsetInfo.isHelpUs) {
			android.util.Log.i(tag, "setCustomVar slotNum[" + index + "] name[" + name
					+ "] value[" + value + "]");

			tracker.setCustomVar(index, name, value);
		}

	}

	public GoogleAnalytic(Context context, HandsetInfo info) {
		mContext = context;
		handsetInfo = info;
	}

	// dispatches collected data periodically until paused
	public void run() {
		while (true) {

			try {
				// 1000 * 60 = 60000 ms between dispatches. stopped is checked after waking, so the
				// loop ends up to one interval after onPause.
				Thread.sleep(1000 * HandsetInfo.TIME_SEND_DATA);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (stopped == true) {
				break;
			}

			if (handsetInfo.isHelpUs) {
				android.util.Log.i(tag, "google analytic data sent.");
				tracker.dispatch();
			}
		}
	}

	public void onCreate() {
		android.util.Log.i("GoogleAnalytic", "onCreate.");
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start(HandsetInfo.GOOGLE_ANALYTIC_ACCOUNT, mContext);
		executor = Executors.newSingleThreadExecutor();

	}

	public void onDestroy() {
		// shutdown does not interrupt a loop that is running. That loop ends only once it sees
		// stopped.
		executor.shutdown();
	}

	public void onPause() {
		stopped = true;

		if (handsetInfo.isHelpUs) {
			android.util.Log.i(tag, "google analytic data sent.");
			tracker.dispatch();
		}
		android.util.Log.i("GoogleAnalytic", "Pause");
		tracker.stop();

	}

	public void onResume() {
		// The tracker is restarted only after a pause stopped it. The first resume after onCreate
		// skips this, because onCreate already started the tracker.
		if (stopped) {
			tracker.start(HandsetInfo.GOOGLE_ANALYTIC_ACCOUNT, mContext);
		}
		stopped = false;

		// A single-thread executor runs one loop at a time, so a loop queued here starts only
		// after any earlier loop has returned.
		executor.execute(this);
	}

}
