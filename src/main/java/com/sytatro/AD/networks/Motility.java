/*
 * Requests Motility interstitials with the application key read from "defaultId". A single
 * MotilityAdRequester is created and initialized with a listener on the first showInterstitial
 * call, and every call requests an interstitial. A successful load is only logged, while a failure
 * moves the manager on to its next queued network.
 */
package com.sytatro.AD.networks;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.sytatro.AD.ADManager;
import com.motilityads.advertising.sdk.android.MotilityAdRequester;
import com.motilityads.advertising.sdk.android.api.IMotilityAdvertisementListener;

import org.json.JSONObject;

public class Motility extends ADManager.AdNetwork {
	public Motility(ADManager adManager) {
		super(adManager);
	}
	public static final String NETWORK_TYPE = "Motility";
	public static final String DEFAULT_ID = "defaultId";
	protected MotilityAdRequester adRequester;
    protected String applicationKey;
	@Override
	public void init(JSONObject options) {
		applicationKey = options.optString(DEFAULT_ID);
	}
	protected String getApplicationKey() {
		return applicationKey;
	}
	
	@Override
	public void showInterstitial(final Activity activity) {
		// The listener captures the first call's activity, and later fallbacks use that activity
		// until release clears the requester.
		if(adRequester==null){
            adRequester = new MotilityAdRequester(activity);
            adRequester.initialize(new IMotilityAdvertisementListener() {                
             @Override
             public void onAdLoaded() {            	             	 
            	 Log.d(ADManager.TAG, "INTERSTITIAL: Motility onAdLoaded");
             }

             @Override
             public void onAdFailed() {
            	 adManager.loadNextInterstitial(activity);
            	 Log.d(ADManager.TAG, "INTERSTITIAL: Motility onAdFailed");
             }
            });
        }
		adRequester.requestInterstitial(null, null);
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
		// Only the reference is dropped, and the next showInterstitial builds and initializes a
		// new requester.
		if(adRequester!=null){
			adRequester=null;
		}
	}
}
