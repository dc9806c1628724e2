package com.google.android.apps.analytics;

import android.content.Context;

/**
 * Stand-in for the Google Analytics v1 tracker: the app's calls are accepted and nothing is sent.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, int dispatchPeriod, Context ctx) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void trackPageView(String page) {
	}
}
