/*
 * Shows InMobi interstitials using the app id from the "defaultId" setting. The SDK and one
 * IMInterstitial with its listener are set up on the first showInterstitial call. Every call then
 * requests a new ad, which is shown when it loads in the READY state, while a failure passes
 * control to the manager's next queued network.
 */
package com.sytatro.AD.networks;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.sytatro.AD.ADManager;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.util.Map;

import org.json.JSONObject;

public class InMobi extends ADManager.AdNetwork {
	public InMobi(ADManager adManager) {
		super(adManager);
	}

	public static final String NETWORK_TYPE = "InMobi";
	public static final String DEFAULT_ID = "defaultId";	
	protected String appId;
	protected IMInterstitial interstitial;
	
	@Override
    public void init(JSONObject options) {
        // optString yields an empty string when "defaultId" is absent.
        appId = options.optString(DEFAULT_ID);
    }
	@Override
	public void showInterstitial(final Activity activity) {
		// The listener is built once, so its failure callback uses the activity from the first
		// call until release clears the interstitial.
		if(interstitial==null){
			com.inmobi.commons.InMobi.setLogLevel(com.inmobi.commons.InMobi.LOG_LEVEL.DEBUG);
			com.inmobi.commons.InMobi.initialize(activity, appId);
			
			interstitial = new IMInterstitial(activity, appId);
			interstitial.setIMInterstitialListener(new IMInterstitialListener() {
					
					@Override
					public void onShowInterstitialScreen(IMInterstitial arg0) {
						Log.d(ADManager.TAG, "INTERSTITIAL: InMobi onShowInterstitialScreen");
					}
					
					@Override
					public void onLeaveApplication(IMInterstitial arg0) {
						Log.d(ADManager.TAG, "INTERSTITIAL: InMobi onLeaveApplication");
					}
					
					@Override
					public void onDismissInterstitialScreen(IMInterstitial arg0) {
						Log.d(ADManager.TAG, "INTERSTITIAL: InMobi onDismissInterstitialScreen");
					}
					
					@Override
					public void onInterstitialLoaded(IMInterstitial arg0) {
						// Shown only when READY, so a load that completes in another state is
						// logged but not displayed.
						if (interstitial.getState() == IMInterstitial.State.READY)
							interstitial.show();
						Log.d(ADManager.TAG, "INTERSTITIAL: InMobi onInterstitialLoaded");
					}
					
					@Override
					public void onInterstitialInteraction(IMInterstitial interstitial,
							Map<String, String> arg1) {
						Log.d(ADManager.TAG, "INTERSTITIAL: InMobi onInterstitialInteraction");
					}
					
					@Override
					public void onInterstitialFailed(IMInterstitial arg0,
							IMErrorCode arg1) {
						adManager.loadNextInterstitial(activity);
						Log.d(ADManager.TAG, "INTERSTITIAL: InMobi onInterstitialFailed");						
					}
				}
			);
		}
		interstitial.loadInterstitial();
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
		// Destroys and drops the interstitial, so the next showInterstitial initializes the SDK
		// again and builds a new one.
		if(interstitial!=null){
			interstitial.destroy();
			interstitial=null;
		}			
	}
}
