/*
 * Stand-in for the feedback SDK, which is not to be had here: it only logs that the feedback
 * screen was asked for, so that the app's call runs.
 */
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {
	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	/**
	 * Starts no activity, unlike Umeng's, which opens feedback.
	 */
	public void startFeedbackActivity() {
		Log.i("FeedbackAgent", "startFeedbackActivity from " + context.getClass().getSimpleName());
	}
}
