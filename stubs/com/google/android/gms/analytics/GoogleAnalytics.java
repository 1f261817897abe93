// Stands in for Google Analytics' GoogleAnalytics, whose library no package registry here serves.
// Analytics are not rebuilt: the settings are kept and nothing is ever sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics mInstance;

	private int mLocalDispatchPeriod;
	private boolean mAppOptOut;

	private GoogleAnalytics() { }

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new GoogleAnalytics();
		}
		return mInstance;
	}

	public void setLocalDispatchPeriod(int seconds) {
		mLocalDispatchPeriod = seconds;
	}

	public void setAppOptOut(boolean optOut) {
		mAppOptOut = optOut;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

}
