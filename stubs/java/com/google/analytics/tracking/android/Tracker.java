/*
 * Stand-in for the Google Analytics SDK v2 tracker (an analytics service, not rebuilt here).
 * A hit is logged under the tag "GoogleAnalytics" with its tracking id; nothing is sent.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	private final String trackingId;
	private boolean startSession;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setStartSession(boolean startSession) {
		this.startSession = startSession;
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i("GoogleAnalytics", "hit " + trackingId + " event category=" + category + " action=" + action
				+ " label=" + label + " value=" + value + " startSession=" + startSession);
		startSession = false;
	}
}
