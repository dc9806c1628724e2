package com.inmobi.androidsdk;

import android.app.Activity;

/** Stand-in for the InMobi interstitial: no ad is ever loaded, every request fails with NO_FILL. */
public class IMAdInterstitial {
	public enum State {
		INIT, READY
	}

	protected IMAdInterstitialListener listener;

	public IMAdInterstitial(Activity activity, String appId) {
	}

	public void setIMAdInterstitialListener(IMAdInterstitialListener listener) {
		this.listener = listener;
	}

	public void loadNewAd(IMAdRequest request) {
		if (listener != null) {
			listener.onAdRequestFailed(this, IMAdRequest.ErrorCode.NO_FILL);
		}
	}

	public State getState() {
		return State.INIT;
	}

	public void show() {
	}
}
