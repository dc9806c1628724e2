/*
 * Frame used by each screen: it inflates page_view with a title, back, menu and search buttons, a
 * drop-down of navigation buttons, and two content containers, showing one of them according to
 * pageType. It also runs ads: a banner when withAd is set, a MobiView ad throttled by a counter in
 * SharedPreferences, and an InMobi interstitial that is requested when the MobiView ad fails and
 * shown once it loads. Navigation methods start the target activity with FLAG_ACTIVITY_CLEAR_TOP
 * and then finish the hosting activity. Callers fill the page after construction through
 * setContent or getPageContent.
 */
package com.sytatro.bestrecipes.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adappter.mobi.AdRequestListener;
import com.adappter.mobi.MobiView;
import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.BestRecipesNativeActivity;
import com.sytatro.bestrecipes.FavoriteListActivity;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.SearchActivity;
import com.sytatro.bestrecipes.ShopingCartActivity;
import com.sytatro.bestrecipes.UpdateActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.inmobi.androidsdk.IMAdInterstitial;
import com.inmobi.androidsdk.IMAdInterstitialListener;
import com.inmobi.androidsdk.IMAdRequest;

public class PageView extends FrameLayout implements View.OnClickListener{
	/**
	 * Values for the constructor's pageType: the scroll type picks the container inside a
	 * scrolling parent, any other value picks the linear container.
	 */
	public static final String PAGECONTENT_TYPE_LINEAR = "typeLinear";
	public static final String PAGECONTENT_TYPE_SCROLL = "typeScroll";
	
	protected TextView pageTitle;
	protected LinearLayout contentLayout;
	protected ImageButton backButton, menuButton, searchButton;
	
	protected LinearLayout menuButtonsLayout;
	protected Button buttonToHomePage;
	protected Button buttonToUpdateDB;
	protected Button buttonToFavorites;
	protected Button buttonToShopingCart;
	protected Button buttonToFAQ;
	protected Button buttonExit;
	
	protected LayoutInflater inflater;
	protected LinearLayout pageContent;
	
	protected Activity activity;
	
	/**
	 * Counter that decides how often showMobiAd() without arguments requests an ad.
	 */
	protected MobiAdSettings mobiAdSettings;
	protected MobiView adMobiView;
	//AdMob
	protected AdView adView;
	/**
	 * Holder the banner is added to and whose visibility showAD switches.
	 */
	public LinearLayout adMob;
	
	//inMobi
	protected IMAdInterstitial mIMAdInterstitial; 
	
	public PageView(Activity context, String pageType, Boolean withAd) {
		super(context);
		this.activity = context;
		
		this.inflater = (LayoutInflater) this.getContext().
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.page_view, this);
		
		this.pageTitle = (TextView)findViewById(R.id.pageTitle);
		this.backButton = (ImageButton)findViewById(R.id.backButton);
		this.backButton.setOnClickListener(this);
		
		this.menuButton = (ImageButton)findViewById(R.id.menuButton);
		this.menuButton.setOnClickListener(this);
		
		this.searchButton = (ImageButton)findViewById(R.id.searchButton);
		this.searchButton.setOnClickListener(this);
		
		this.menuButtonsLayout = (LinearLayout)findViewById(R.id.menuButtonsLayout);
		
		this.buttonToHomePage = (Button)findViewById(R.id.buttonToHomePage);
		this.buttonToHomePage.setOnClickListener(this);
		
		this.buttonToUpdateDB = (Button)findViewById(R.id.buttonToUpdateDB);
		this.buttonToUpdateDB.setOnClickListener(this);
		
		this.buttonToFavorites = (Button)findViewById(R.id.buttonToFavorites);
		this.buttonToFavorites.setOnClickListener(this);
		
		this.buttonToShopingCart = (Button)findViewById(R.id.buttonToShopingCart);
		this.buttonToShopingCart.setOnClickListener(this);
		
		this.buttonToFAQ = (Button)findViewById(R.id.buttonToFAQ);
		this.buttonToFAQ.setOnClickListener(this);
		
		this.buttonExit = (Button)findViewById(R.id.buttonExit);
		this.buttonExit.setOnClickListener(this);
		
		// Reference comparison, so the PAGECONTENT_TYPE_SCROLL constant (or an identical interned
		// literal) selects the scroll container; for it the scrolling parent is made visible, for
		// the linear one the container itself.
		if(pageType == PAGECONTENT_TYPE_SCROLL){
			this.pageContent = (LinearLayout)findViewById(R.id.pageContentScroll);
			((View)this.pageContent.getParent()).setVisibility(View.VISIBLE);
		}else{
			this.pageContent = (LinearLayout)findViewById(R.id.pageContentLinear);
			this.pageContent.setVisibility(View.VISIBLE);
		}
		
		mobiAdSettings = new MobiAdSettings(context);
		adMobiView = (MobiView)this.findViewById(R.id.adMobiView);
		
		//AdMob
		adMob = (LinearLayout)findViewById(R.id.adMob);
		if(withAd){
			showAD(context);
		}
		
		// Every MobiView callback is tracked; a failed request falls back to loading an InMobi
		// interstitial.
		adMobiView.setAdListener(new AdRequestListener() {
			public void onDisplayAd() {
				GoogleAnalyticsTracker.getInstance().trackEvent("mobiAd", "adDisplayed", "", 1);
			}
			
			public void onAdClick(String url) {
				GoogleAnalyticsTracker.getInstance().trackEvent("mobiAd", "clicked", url, 1);
			}
			
			public void onFailedToReceiveAd(MobiView.ErrorCode code) {
				//show inMobi
				loadInMobiInterstitial();
				GoogleAnalyticsTracker.getInstance().trackEvent("mobiAd", "error", String.valueOf(code.code), 1);
			}

			public void onCloseAd(int code) {
				GoogleAnalyticsTracker.getInstance().trackEvent("mobiAd", "error", String.valueOf(code), 1);
			}
			
		});
		
		//inMobi
		mIMAdInterstitial = new IMAdInterstitial(
				activity, "YOUR_INMOBI_APP_ID");
		// When the interstitial loads it is shown at once, so a MobiView failure can end in a
		// full-screen ad.
		mIMAdInterstitial.setIMAdInterstitialListener(new IMAdInterstitialListener() {	
			public void onShowAdScreen(IMAdInterstitial adInterstitial) {
				GoogleAnalyticsTracker.getInstance().trackEvent("inMobi", "onShowAdScreen", "", 1);
			}
			
			public void onDismissAdScreen(IMAdInterstitial adInterstitial) {
				GoogleAnalyticsTracker.getInstance().trackEvent("inMobi", "onDismissAdScreen", "", 1);
			}
			
			public void onAdRequestFailed(IMAdInterstitial adInterstitial, IMAdRequest.ErrorCode errorCode) {
				GoogleAnalyticsTracker.getInstance().trackEvent("inMobi", "onAdRequestFailed", String.valueOf(errorCode), 1);
			}
			
			public void onAdRequestLoaded(IMAdInterstitial adInterstitial) {
				showInMobiInterstitial();
				GoogleAnalyticsTracker.getInstance().trackEvent("inMobi", "onAdRequestLoaded", "", 1);
			}
			
			public void onLeaveApplication(IMAdInterstitial adInterstitial) {
				GoogleAnalyticsTracker.getInstance().trackEvent("inMobi", "onLeaveApplication", "", 1);
			}
		});
		
		// The first PageView while the app flag is unset requests the MobiView ad unconditionally,
		// then sets the flag so later pages go through the counter.
		if(!Application.getInstance().isAppLoaded()){
			showMobiAd(true);
			Application.getInstance().setAppLoaded(true);
		}
    }
	
	protected void loadInMobiInterstitial(){
		IMAdRequest mAdRequest = new IMAdRequest();
		// Requests real ads, not test ads.
		mAdRequest.setTestMode(false);
		mIMAdInterstitial.loadNewAd(mAdRequest);	
	}
	
	protected void showInMobiInterstitial(){
		// Shows only in the READY state, so a call before loading finishes does nothing.
		if (mIMAdInterstitial.getState() == IMAdInterstitial.State.READY) {	
			mIMAdInterstitial.show();
		}
	}
	
    public void showMobiAd(){
    	showMobiAd(false);
    }
    
    /**
     * Disabled ads always win. With showAnywhay true, the || short-circuits and checkForShowAd is
     * not called, so the counter does not move.
     */
    public void showMobiAd(Boolean showAnywhay){
    	if(!Application.getInstance().adDisabled()
    			&& (showAnywhay || mobiAdSettings.checkForShowAd())){
    		adMobiView.requestAd();
    		
    		GoogleAnalyticsTracker.getInstance().trackEvent("mobiAd", "startOpen", "", 1);
    	}
    }
    
    /**
     * Creates and loads the banner only once but never attaches it. It shares the adView field
     * with showAD, and showAD adds the banner to adMob only when it creates it itself.
     */
    public AdView getAdView(Activity context){
    	if(adView == null){
    		adView = new AdView(context, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
            AdRequest adRequest = new AdRequest();
    	    adView.loadAd(adRequest);
    	}
    	
    	return adView;
    }
    
	/**
	 * Repeated calls reuse the existing banner instead of adding it again; with ads disabled the
	 * holder is hidden with GONE.
	 */
	public void showAD(Activity context){
    	if(!Application.getInstance().adDisabled()){
    		if(adView == null){
	    		adView = new AdView(context, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
	            AdRequest adRequest = new AdRequest();
	    	    adView.loadAd(adRequest);
	    	    adMob.addView(adView);
    		}
    	    
    	    adMob.setVisibility(View.VISIBLE);
    	}else{
    		adMob.setVisibility(View.GONE);
    	}
    }
	
	/**
	 * Wraps the inflated layout in a new full-size LinearLayout and appends it to pageContent, so
	 * several calls stack their views.
	 */
	public void setContent(int viewId){
		LinearLayout ln = new LinearLayout(getContext());
        ln.setLayoutParams( new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		
		inflater = (LayoutInflater)this.getContext().
	            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(viewId, ln, true);
		
		this.getPageContent().addView(ln);
	}
	
	public LinearLayout getPageContent(){
		return this.pageContent;
	}

	/** Lets the content reach the screen's left and right edges. */
	public void disableSideMargins(){
		// Only the left and right padding is cleared; top and bottom keep their values.
		pageContent.setPadding(0, pageContent.getPaddingTop(), 0, pageContent.getPaddingBottom());
	}
	
	public void setPageTitle(int title){
		pageTitle.setText(title);
	}
	
	public void setPageTitle(String title){
		pageTitle.setText(title);
	}

	@Override
	public void onClick(View clikView) {
		switch(clikView.getId()){
			case R.id.backButton:
				// Asks for garbage collection before finishing the hosting activity.
				System.gc();
				((Activity) getContext()).finish();
				break;
				
			case R.id.searchButton:
				goToSearchActivity(activity);
				break;
				
			case R.id.menuButton:
				// The menu button toggles the drop-down between GONE and VISIBLE and tracks each
				// change.
				if(this.menuButtonsLayout.getVisibility() == View.GONE){
					menuButtonsLayout.setVisibility(View.VISIBLE);
					Application.getInstance().getTracker(getContext()).trackEvent("pageViewMenu", "show", "", 1);
				}else{
					menuButtonsLayout.setVisibility(View.GONE);
					Application.getInstance().getTracker(getContext()).trackEvent("pageViewMenu", "hide", "", 1);
				}
				break;
				
			case R.id.buttonToHomePage:
				goToHomePage(activity, false);
				break;
				
			case R.id.buttonToUpdateDB:
				goToUpdateDB(activity);
				break;
				
			case R.id.buttonToFavorites:
				goToFavorites(activity);
				break;
				
			case R.id.buttonToShopingCart:
				goToShopingCart(activity);
				break;
			
			case R.id.buttonToFAQ:
				goToFAQ(activity);
				break;
			
			case R.id.buttonExit:
				goToExit(activity);
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * CLEAR_TOP brings the existing home activity to the top and removes activities above it;
	 * withExit is passed as an extra, and the current activity is finished afterwards.
	 */
	public void goToHomePage(Activity ctx, boolean withExit){
		Intent intent = new Intent(ctx, BestRecipesNativeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("withExit", withExit);
        ctx.startActivity(intent);
        
        ((Activity) getContext()).finish();
	}
	
	public void goToUpdateDB(Context ctx){
		Intent intent = new Intent(ctx, UpdateActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(intent);
        
        ((Activity) getContext()).finish();
	}
	
	public void goToFavorites(Context ctx){
		Intent intent = new Intent(ctx, FavoriteListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(intent);
		
		((Activity) getContext()).finish();
	}
	
	public void goToSearchActivity(Context ctx){
		Intent intent = new Intent(ctx, SearchActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(intent);
		
		((Activity) getContext()).finish();
	}
	
	public void goToShopingCart(Context ctx){
		Intent intent = new Intent(ctx, ShopingCartActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(intent);
		
		((Activity) getContext()).finish();
	}
	
	/**
	 * Empty, so the FAQ button has no effect.
	 */
	public void goToFAQ(Context ctx){
		
	}
	
	/**
	 * Uses the activity field rather than ctx and goes home with withExit set to true.
	 */
	public void goToExit(Context ctx){
		goToHomePage(activity, true);
	}
	
	public void updateLayoutHeight(){
	}
	
	/**
	 * Mobi Ad Settings
	 */
	public class MobiAdSettings
	{
		protected String SHOW_COUNT_KEY = "SHOW_COUNT_KEY";
		/**
		 * Number of counted checks before an ad is allowed.
		 */
		protected int MAX_SHOW_COUNT = 6;
		
		SharedPreferences sharedSettings;
		
		public MobiAdSettings(Context ctx)
		{
			// Private preferences file, so the count survives restarts.
			sharedSettings = ctx.getSharedPreferences("mobiAdSettings", Context.MODE_PRIVATE);
		}
		
		/**
		 * A missing value reads as 1 and each false call adds one. From a fresh start, calls 1 to
		 * 5 step it 1→6 and return false, call 6 reads 6, resets it to 0 and returns true; after
		 * that each true comes on every 7th call (0→6 takes six calls).
		 */
		public Boolean checkForShowAd(){
			int currentShowCount = sharedSettings.getInt(SHOW_COUNT_KEY, 1);
			
			Boolean b;
			if(currentShowCount >= MAX_SHOW_COUNT){
				saveShowCount(0);
				b = true;
			}else{
				saveShowCount(++currentShowCount);
				b = false;
			}
			return b;
		}
		
		public void saveShowCount(int currentShowCount){
			SharedPreferences.Editor editor = sharedSettings.edit();
			editor.putInt(SHOW_COUNT_KEY, currentShowCount);
			// commit() writes synchronously before returning.
			editor.commit();
		}
	}
}
