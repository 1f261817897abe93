// Stands in for Google Analytics' Tracker, whose library no package registry here serves.
// Analytics are not rebuilt: the settings are kept and nothing is ever sent.
package com.google.android.gms.analytics;

public class Tracker {

	private final String mTrackingId;
	private boolean mExceptionReporting;
	private boolean mAdvertisingIdCollection;
	private boolean mAutoActivityTracking;
	private boolean mAnonymizeIp;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void enableExceptionReporting(boolean enable) {
		mExceptionReporting = enable;
	}

	public void enableAdvertisingIdCollection(boolean enable) {
		mAdvertisingIdCollection = enable;
	}

	public void enableAutoActivityTracking(boolean enable) {
		mAutoActivityTracking = enable;
	}

	public void setAnonymizeIp(boolean anonymize) {
		mAnonymizeIp = anonymize;
	}

}
