/*
 * Wraps the AdManager from the com.adappter SDK as one interstitial network for ADManager, using a
 * publisher id given to the constructor. The first showInterstitial call builds the manager and
 * its listener. That call and every later one then request an ad. A loaded ad is shown at once,
 * while "no ad found" hands control to ADManager.loadNextInterstitial. Banners, init, pause and
 * resume do nothing here. release frees the manager only if one was created.
 */
package com.sytatro.AD;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.adappter.sdk.Ad;
import com.adappter.sdk.AdListener;
import com.adappter.sdk.AdManager;

import org.json.JSONObject;

public class AdapterMobi extends ADManager.AdNetwork {

	public static final String NETWORK_TYPE = "adapterMobi";
	public static final String REQUEST_URL = "http://show.adappter.mobi/request.php";
	protected  AdManager mManager;

	protected String publisherIdInterstitial;

	public AdapterMobi(ADManager adManager, String publisherIdInterstitial) {
		super(adManager);
		this.publisherIdInterstitial = publisherIdInterstitial;

	}

	@Override
	public void init(JSONObject options) {
	}

	protected String getPublisherIdInterstitial() {
		return publisherIdInterstitial;
	}

	@Override
	public void showInterstitial(final Activity activity) {
		// The manager is built once and reused. Its listener keeps the activity from that first
		// call, and later calls with another activity still report to loadNextInterstitial with
		// the first one.
		if (mManager == null) {
			mManager = new AdManager(activity, REQUEST_URL,
					getPublisherIdInterstitial(), true);
			mManager.setListener(new AdListener() {

				@Override
				public void adLoadSucceeded(Ad ad) {
					// The ad is shown only if the manager also reports it as loaded.
					if (mManager.isAdLoaded()) {
						mManager.showAd();
						Log.d("ADModule", "adapterMobi adLoadSucceeded");
					}
				}

				@Override
				public void noAdFound() {
					adManager.loadNextInterstitial(activity);
					Log.d("ADModule", "adapterMobi noAdFound");
				}

				@Override
				public void adShown(Ad ad, boolean flag) {
				}

				@Override
				public void adClosed(Ad ad, boolean flag) {
				}

				@Override
				public void adClicked() {
				}
			});
		}

		mManager.requestAd();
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

	public void release(){
		if (mManager != null) {
			mManager.release();
		}
	}

}
