/*
 * Plugs an InMobi interstitial into ADManager as one network, keyed by the app id passed to the
 * constructor. The first showInterstitial call creates the interstitial and its listener. Each
 * call, the first included, then starts a new ad request. When a request loads and the
 * interstitial reports READY, it is shown straight away. A failed request passes control to
 * adManager.loadNextInterstitial with the activity captured on the first call. Banner, init,
 * pause, resume and release are left empty.
 */
package com.sytatro.AD;

import android.app.Activity;
import android.view.ViewGroup;

import com.inmobi.androidsdk.IMAdInterstitial;
import com.inmobi.androidsdk.IMAdInterstitialListener;
import com.inmobi.androidsdk.IMAdRequest;

import org.json.JSONObject;

public class InMobi extends ADManager.AdNetwork {

	public static final String NETWORK_TYPE = "inMobi";

	protected String appId;

	public InMobi(ADManager adManager, String appId) {
		super(adManager);
		this.appId = appId;
	}

	protected IMAdInterstitial mIMAdInterstitial;

	@Override
	public void init(JSONObject options) {
	}

	@Override
	public void showInterstitial(final Activity activity) {
		// The interstitial and listener are created only once. Later activities are not captured
		// by the listener.
		if (mIMAdInterstitial == null) {
			mIMAdInterstitial = new IMAdInterstitial(activity, appId);
			mIMAdInterstitial
					.setIMAdInterstitialListener(new IMAdInterstitialListener() {

						@Override
						public void onShowAdScreen(IMAdInterstitial adInterstitial) {
						}

						@Override
						public void onLeaveApplication(IMAdInterstitial adInterstitial) {
						}

						@Override
						public void onDismissAdScreen(IMAdInterstitial adInterstitial) {
						}

						@Override
						public void onAdRequestLoaded(IMAdInterstitial adInterstitial) {
							// The state is checked because a loaded callback alone does not lead
							// to show(). Any state other than READY leaves the ad unshown.
							if (mIMAdInterstitial.getState() == IMAdInterstitial.State.READY) {
								mIMAdInterstitial.show();
							}
						}

						@Override
						public void onAdRequestFailed(IMAdInterstitial adInterstitial,
								IMAdRequest.ErrorCode errorCode) {
							adManager.loadNextInterstitial(activity);
						}
					});
		}
		// A new request is built on every call, with test mode switched off.
		IMAdRequest mAdRequest = new IMAdRequest();
		mAdRequest.setTestMode(false);
		mIMAdInterstitial.loadNewAd(mAdRequest);
	}

	@Override
	public void showBanner(Activity activity, ViewGroup layout, int windowWidth) {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void release() {
	}

}
