package com.adappter.mobi;

/** Stand-in for the Mobi ad network's listener. */
public interface AdRequestListener {
	void onDisplayAd();

	void onAdClick(String url);

	void onFailedToReceiveAd(MobiView.ErrorCode code);

	void onCloseAd(int code);
}
