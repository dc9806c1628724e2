// Stand-in for Google Analytics v4 (not served by any registry): hands out trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static GoogleAnalytics getInstance(Context ctx) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** The configuration resource is not read: the stand-in's tracker sends nothing. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
