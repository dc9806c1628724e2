/*
 * Builds advertising networks from JSON settings and walks them in order when an interstitial is
 * requested. initBySettings reads the interstitial and banner queues, and initAdNetwork creates
 * each network by class name, keeps one instance per type and passes it its options.
 * showInterstitial restarts an iterator over the interstitial queue, and a network whose ad fails
 * calls loadNextInterstitial to move on to the next one. Banners go only to an AdMob entry, while
 * pause, resume and release reach every registered network.
 */
package com.sytatro.AD;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.analytics.Tracker;
import com.sytatro.bestrecipes2.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADManager {
	public ADManager() {
		this(null);		
	}
	public ADManager(Tracker tracker) {
		// Each construction overwrites the static instance, so getInstance returns the last
		// manager built, or null before any is built.
		Instance = this;
		this.tracker = tracker;
		interstitialNetworks = new ArrayList<String>();
		bannerNetworks = new ArrayList<String>();
	}
	public Tracker getTracker() {
		return tracker;
	}	
	
	public static ADManager getInstance() {
		return Instance;
	}
	private static ADManager Instance=null;
	protected Tracker tracker;
	
    /**
     * Keyed by capitalized type name, e.g. "Smaato", and initAdNetwork reuses an existing entry
     * instead of creating another.
     */
    protected  HashMap<String, AdNetwork> adNetworks = new HashMap<String, AdNetwork>();
    protected List<String> interstitialNetworks;
    protected List<String> bannerNetworks;
    public Boolean isBrandingAd(){
    	if(!adNetworks.containsKey("Branding"))
    		return false;
    	return true;
    }
    public AdNetwork getAdNetwork(String type){
    	if(!adNetworks.containsKey(type))
    		return null;
    	return adNetworks.get(type);
    }
    /**
     * Stores the caller's list itself, so a later initBySettings clears and refills that same
     * list.
     */
    public ADManager setInterstitialNetworks(List<String> networks){
    	interstitialNetworks = networks;
    	return this;
    }
    public ADManager initAdNetwork(String type, JSONObject options) throws Exception {        
        Class<?> clazz = null;
        AdNetwork network=null;
        // A repeated type keeps its instance but still goes through init below with the new
        // options.
        if(adNetworks.containsKey(type))
        	network =adNetworks.get(type);
        else{
        	 // The type must match a class name in com.sytatro.AD.networks that has a constructor
        	 // taking ADManager. Otherwise an exception is thrown to the caller.
        	 clazz = Class.forName("com.sytatro.AD.networks."+type);
             network = (AdNetwork) clazz
                     .getConstructor(ADManager.class).newInstance(this);
             adNetworks.put(type, network);
        }               
         
        // Options may be null when the settings entry exists but is not a JSON object, because
        // initNetworks reads it with optJSONObject.
        network.init(options);
        return this;
    }  
    protected void initNetworks(JSONArray networks, List<String> target, JSONObject adSettings){
    	// Clearing first means a name that fails on this pass drops out of the queue instead of
    	// lingering from an earlier call.
    	target.clear();
        for (int i = 0; i < networks.length(); i++) {
            // Each entry has its own try, so one failing network is logged and skipped while later
            // ones still initialize.
            try {
                String networkName = networks.optString(i, null);
                if (networkName != null && adSettings.has(networkName)) {
                    JSONObject options = adSettings.optJSONObject(networkName);
                    // The settings key keeps its original spelling, but the class lookup uses a
                    // capitalized first letter, e.g. "smaato" becomes "Smaato".
                    networkName = networkName.substring(0, 1).toUpperCase() + networkName.substring(1);
                    this.initAdNetwork(networkName, options);                    
                    target.add(networkName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public void initBySettings(JSONObject adSettings){
    	JSONArray interQueueNetworks, bannerQueueNetworks;
    	try {
            interQueueNetworks = adSettings.getJSONObject("queue").
            		getJSONArray("interstitial");
        } catch (Exception e) {
        	// Used when "queue" or its "interstitial" array is absent, and these names only
        	// initialize if adSettings also has an options entry under the same name.
        	interQueueNetworks = new JSONArray();
    		interQueueNetworks.put("HeyZap");
    		interQueueNetworks.put("Motility");
    		interQueueNetworks.put("Smaato");
    		interQueueNetworks.put("AdMob");  
        }
    	try {
    		bannerQueueNetworks = adSettings.getJSONObject("queue").
            		getJSONArray("banner");
        } catch (Exception e) {
        	bannerQueueNetworks = new JSONArray();
        }
    	
    	initNetworks(interQueueNetworks, interstitialNetworks, adSettings);
    	initNetworks(bannerQueueNetworks, bannerNetworks, adSettings);
    }
    protected Iterator currentInterstitialIterator;
    public void showInterstitial(Activity activity){
    	currentInterstitialIterator = interstitialNetworks.iterator();
    	loadNextInterstitial(activity);
    }
    /**
     * Needs showInterstitial to have set the iterator. Unregistered names are skipped by
     * recursing, and a registered network is asked to show, after which the walk waits for its
     * failure callback. Example: with the queue [Motility, Smaato], Motility fails and its
     * callback advances to Smaato; an exhausted iterator does nothing.
     */
    public void loadNextInterstitial(Activity activity){
    	if(currentInterstitialIterator.hasNext()){
    		try {
    			String type = (String)currentInterstitialIterator.next();
    			if(!adNetworks.containsKey(type)) loadNextInterstitial(activity);
    			else{
    				adNetworks.get(type).showInterstitial(activity);
    				Log.d(TAG, "loadNextInterstitial " + type);
    			}
    		} catch (Exception e) {
				e.printStackTrace();
			}
    		
    	}
    }
    public void showBanner(Activity activity, ViewGroup v){
    	showBanner(activity, v, Utils.getWindowWidth(activity));    	
    }
    public void showBanner(Activity activity, ViewGroup v, int windowWidth){
    	// Only an AdMob entry receives banners, so without one the call does nothing.
    	if(adNetworks.containsKey("AdMob"))
    		adNetworks.get("AdMob").showBanner(activity, v,  windowWidth);
    }
    public void pause(){
    	if(adNetworks == null || adNetworks.size() == 0) return;
    	// Calls go through a snapshot of the keys in HashMap order, which is unspecified.
    	Object[] keys = adNetworks.keySet().toArray();
    	for(int i = 0; i < keys.length;i++){
    		adNetworks.get(keys[i]).pause();
    	}
    }
    public void resume(){
    	if(adNetworks == null || adNetworks.size() == 0) return;
    	Object[] keys = adNetworks.keySet().toArray();
    	for(int i = 0; i < keys.length;i++){
    		adNetworks.get(keys[i]).resume();
    	}
    }
    public void release(){
    	if(adNetworks == null || adNetworks.size() == 0) return;
    	Object[] keys = adNetworks.keySet().toArray();
    	for(int i = 0; i < keys.length;i++){
    		adNetworks.get(keys[i]).release();
    	}
    }
    /**
     * Subclasses are built reflectively through this one-argument constructor. InMobi, Motility
     * and Smaato call adManager.loadNextInterstitial when an interstitial fails so that the queue
     * moves on.
     */
    public static abstract class AdNetwork {
    	public AdNetwork(ADManager adManager) {
    		this.adManager = adManager;
    	}

    	protected ADManager adManager;

    	public ADManager getAdManager() {
    		return adManager;
    	}
        public abstract void init(JSONObject options);
        public abstract void showInterstitial(Activity activity);
        public abstract void showBanner(Activity activity, ViewGroup layout, int windowWidth);
        public abstract void pause();
        public abstract void resume();
        public abstract void release();
    }
    
    public static final String TAG = "ADModule";
    
}
