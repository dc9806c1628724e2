/*
 * Interstitial callbacks; IMAdInterstitial here calls only onAdRequestFailed.
 */
package com.inmobi.androidsdk;

/** Stand-in for the InMobi interstitial listener. */
public interface IMAdInterstitialListener {
	void onShowAdScreen(IMAdInterstitial adInterstitial);

	void onDismissAdScreen(IMAdInterstitial adInterstitial);

	void onAdRequestFailed(IMAdInterstitial adInterstitial, IMAdRequest.ErrorCode errorCode);

	void onAdRequestLoaded(IMAdInterstitial adInterstitial);

	void onLeaveApplication(IMAdInterstitial adInterstitial);
}
