/*
 * Loads Smaato interstitials using the publisher and ad-space ids from settings. One Interstitial
 * with its listener is built on the first showInterstitial call, and each call starts a new load.
 * The ad is shown as soon as it is ready, and a failed load moves the manager to its next queued
 * network.
 */
package com.sytatro.AD.networks;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.sytatro.AD.ADManager;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;

import org.json.JSONObject;

public class Smaato extends ADManager.AdNetwork {
	public Smaato(ADManager adManager) {
		super(adManager);
	}
	
	public static final String NETWORK_TYPE = "Smaato";
	public static final String PUBLISHER_ID = "publisherId";
	public static final String ADPLACE_ID = "adPlaceId";
	protected int publisherId;
	protected int adPlaceId;
	protected Interstitial interstitial;
	@Override
    public void init(JSONObject options) {
        // optInt gives 0 when a key is missing or not numeric.
        publisherId = options.optInt(PUBLISHER_ID);
        adPlaceId = options.optInt(ADPLACE_ID);
    }
	protected int getPublisherId() {
		return publisherId;
	}
	protected int getAdPlaceId() {
		return adPlaceId;
	}
	@Override
	public void showInterstitial(final Activity activity) {		
		// The ids are applied only here, so a later init does not reach an interstitial that
		// already exists, and the listener keeps the first call's activity.
		if(interstitial==null){
			interstitial = new Interstitial(activity);
			interstitial.getAdSettings().setPublisherId(this.getPublisherId());
			interstitial.getAdSettings().setAdspaceId(this.getAdPlaceId());			
			interstitial.setInterstitialAdListener(new InterstitialAdListener() {				
				@Override
				public void onReadyToShow() {
					interstitial.show();
					Log.d(ADManager.TAG, "INTERSTITIAL: Smaato onReadyToShow");
				}
				
				@Override
				public void onWillShow() {
				}
				
				@Override
				public void onWillOpenLandingPage() {
				}
				
				@Override
				public void onWillClose() {					
				}
				
				@Override
				public void onFailedToLoadAd() {
					adManager.loadNextInterstitial(activity);
					Log.d(ADManager.TAG, "INTERSTITIAL: Smaato onFailedToLoadAd");
				}
			});
		}
		interstitial.asyncLoadNewBanner();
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
		// Dropping the reference makes the next showInterstitial rebuild it with the current ids.
		if(interstitial!=null){
			interstitial=null;
		}
	}
}
