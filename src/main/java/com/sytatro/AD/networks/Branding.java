/*
 * Serves in-house branded ads whose units come entirely from the settings JSON. init turns each of
 * five placement arrays (interstitial, main page, secondary page, section, preloader) into an
 * AdUnit stored by placement name, and it also reads a few scalar settings. Interstitials fetch
 * Base64 HTML content through Utils and then open BrandingInterstitialActivity, sections open a
 * configurable activity, and banner-style placements are filled into a given layout by
 * Utils.fillViewBanner. pause, resume and release do nothing.
 */
package com.sytatro.AD.networks;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.sytatro.AD.ADManager;
import com.sytatro.AD.networks.branding.AdUnit;
import com.sytatro.AD.networks.branding.AdUnitItem;
import com.sytatro.AD.networks.branding.BrandingInterstitialActivity;
import com.sytatro.bestrecipes2.activity.BrandingSectionActivity;
import com.sytatro.AD.networks.branding.Utils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Branding extends ADManager.AdNetwork  implements Serializable{
	private static final long serialVersionUID = 1L;
	public Branding(ADManager adManager) {
		super(adManager);
	}
	public static final String NETWORK_TYPE = "Branding";
	public static final String TYPE_INTERSTITIAL = "interstitial";
	public static final String TYPE_SECONDARYPAGE = "secondarypage";
	public static final String TYPE_MAINPAGE = "mainpage";
	public static final String TYPE_SECTION = "section";
	public static final String TYPE_PRELOADER = "preloader";	
	public static final String SETTINGS_PRELOADER_TIMEOUT = "preloadertimeout";
	public static final String SETTINGS_SECONDARYPAGE_PERIOD = "secondarypageposition";
	public static final String SETTINGS_SECTION_TITLE = "sectiontitle";
	
	@Override
    public void init(JSONObject options) {
		// A missing array stores null for that placement, which the show methods treat as nothing
		// to show.
		unitIds.put(TYPE_INTERSTITIAL, createAndFillAdUnit(options.optJSONArray(TYPE_INTERSTITIAL)));
		unitIds.put(TYPE_MAINPAGE, createAndFillAdUnit(options.optJSONArray(TYPE_MAINPAGE)));
		// Defaults when absent are position 0, an empty title and a timeout of 3.
		secondaryPagePosition = options.optInt(SETTINGS_SECONDARYPAGE_PERIOD, 0);
		unitIds.put(TYPE_SECONDARYPAGE, createAndFillAdUnit(options.optJSONArray(TYPE_SECONDARYPAGE)));
		sectionTitle = options.optString(SETTINGS_SECTION_TITLE, "");
		unitIds.put(TYPE_SECTION, createAndFillAdUnit(options.optJSONArray(TYPE_SECTION)));
		preloaderTimeout = options.optInt(SETTINGS_PRELOADER_TIMEOUT, 3);
		unitIds.put(TYPE_PRELOADER, createAndFillAdUnit(options.optJSONArray(TYPE_PRELOADER)));
		// Runs after the preloader unit is stored and hands that unit, possibly null, to
		// Utils.cachePreloadImages.
		Utils.cachePreloadImages(unitIds.get(TYPE_PRELOADER));
    }
	protected Class <?> sectionActivityClass;
	public void registerSectionActivityClass(Class <?> cls){
		sectionActivityClass = cls;
	}
	protected Class <?> getSectionActivityClass(){
		// Falls back to BrandingSectionActivity until registerSectionActivityClass supplies
		// another class.
		if(sectionActivityClass==null)
			return BrandingSectionActivity.class;
		return sectionActivityClass;
	}
    /**
     * Each array element becomes one AdUnitItem. Missing string fields become empty strings and
     * missing heights become 0. An element that is not a JSON object throws from getJSONObject and
     * is skipped without notice. An empty array still yields an AdUnit with no items.
     */
    protected AdUnit createAndFillAdUnit(JSONArray optJSONArray){
    	if (optJSONArray == null) 
    		return null;
    	AdUnit au = new AdUnit();
		for (int i = 0; i < optJSONArray.length(); i++) {
			try {
				AdUnitItem aui = new AdUnitItem();
				aui.id = optJSONArray.getJSONObject(i).optString("id");
				aui.type = optJSONArray.getJSONObject(i).optString("type");
				aui.img_320 = optJSONArray.getJSONObject(i).optString("img_320");
				aui.img_480 = optJSONArray.getJSONObject(i).optString("img_480");
				aui.img_640 = optJSONArray.getJSONObject(i).optString("img_640");
				aui.bgcolor = optJSONArray.getJSONObject(i).optString("bgcolor");
				aui.url = optJSONArray.getJSONObject(i).optString("url");
				aui.iframeUrl = optJSONArray.getJSONObject(i).optString("iframeurl");
				aui.iframeUrlOldDevices = optJSONArray.getJSONObject(i).optString("iframeurl_olddevices");
				aui.iframeheight_320 = optJSONArray.getJSONObject(i).optInt("iframeheight_320", 0);
				aui.iframeheight_480 = optJSONArray.getJSONObject(i).optInt("iframeheight_480", 0);
				aui.iframeheight_640 = optJSONArray.getJSONObject(i).optInt("iframeheight_640", 0);
				aui.closeButton = optJSONArray.getJSONObject(i).optString("close_button");
				aui.precache = optJSONArray.getJSONObject(i).optString("precache");
				au.bannerList.add(aui);
			} catch (Exception e) {
			}
		}
		return au;
    }
    /**
     * Keys are the TYPE_ constants, and getAdUnitsByType returns null for an unknown type or for a
     * placement absent from settings.
     */
    protected HashMap<String, AdUnit> unitIds = new HashMap<String, AdUnit>();
    public AdUnit getAdUnitsByType(String type){
    	return unitIds.get(type);
    }
	@Override
	public void showInterstitial(final Activity activity) {
		AdUnit adUnit = unitIds.get(TYPE_INTERSTITIAL);
		// Returns without calling adManager.loadNextInterstitial, so an empty unit ends the
		// interstitial queue walk here instead of moving to the next network.
		if(adUnit==null||adUnit.bannerList==null||adUnit.bannerList.size()<=0) return;	
		final AdUnitItem adItem = adUnit.getAdItem();
        // The interstitial activity is started from onLoad, with the chosen item and the delivered
        // Base64 HTML passed as the extras "adItem" and "base64HtmlContent".
        Utils.getBase64HtmlContent(activity, adItem, new Utils.OnLoadHtmlListener() {			
			@Override
			public void onLoad(String cahcedBase64HtmlContent) {
				Intent interstitialIntent = new Intent(activity, BrandingInterstitialActivity.class);
				// CLEAR_TOP closes any activities above an existing BrandingInterstitialActivity
				// in the task instead of stacking another copy on top.
				interstitialIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);          
				interstitialIntent.putExtra("adItem", adItem);
				interstitialIntent.putExtra("base64HtmlContent", cahcedBase64HtmlContent);
				activity.startActivity(interstitialIntent);				
			}
		});
				
	}
	@Override
	public void showBanner(Activity activity, ViewGroup layout, int windowWidth) {
		this.release();
		// showBanner uses the secondary-page placement, while the main page and the preloader have
		// their own methods below.
		Utils.fillViewBanner(this, TYPE_SECONDARYPAGE, activity, layout, windowWidth);		
	}
	public void showMainPageBanner(Activity activity, ViewGroup layout, int windowWidth) {
		Utils.fillViewBanner(this, TYPE_MAINPAGE, activity, layout, windowWidth);		
	}	
	protected String sectionTitle;
	public String getSectionTitle(){
		return sectionTitle;
	}
	public void showSection(Activity activity) {
		AdUnit adUnit = unitIds.get(TYPE_SECTION);
		// Uses the same empty-unit guard as showInterstitial, and the chosen item goes to the
		// section activity as the "adItem" extra.
		if(adUnit==null||adUnit.bannerList==null||adUnit.bannerList.size()<=0) return;	
		AdUnitItem adItem = adUnit.getAdItem();
		Intent sectionIntent = new Intent(activity, getSectionActivityClass());
		sectionIntent.putExtra("adItem", adItem);
		activity.startActivity(sectionIntent);        	
	}
	protected int preloaderTimeout =3;
	public int getPreloaderTimeout(){
		return preloaderTimeout;
	}
	public void showPreloader(Activity activity, ViewGroup layout, int windowWidth) {
		Utils.fillViewBanner(this, TYPE_PRELOADER, activity, layout, windowWidth);		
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
	protected int secondaryPagePosition = 0;
	public int getSecondaryPagePosition() {
		return secondaryPagePosition;
	}
}
