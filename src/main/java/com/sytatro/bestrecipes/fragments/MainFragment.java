/*
 * Home screen of the recipes app. It shows update status and recipe counts taken from the
 * application's updater, and sends button taps to search, cart, favorites, categories, comments,
 * the site, the store and the update screen. onCreateView inflates the main content into
 * fragmentView but returns a progress wrapper; onActivityCreated hands fragmentView to
 * setContentView, adds the ad, account and monetize views, then calls prepareUI. prepareUI either
 * hides the content and asks the updater for server info, or fills the screen at once through
 * updateUI. Two broadcast receivers are registered in onResume and unregistered in onPause, and a
 * recipe-count broadcast reruns updateUI.
 */
package com.sytatro.bestrecipes.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.sytatro.account.AccountInfoView;
import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.SearchActivity;
import com.sytatro.bestrecipes.SelectLanguage;
import com.sytatro.bestrecipes.ShopingCartActivity;
import com.sytatro.bestrecipes.utils.Dialogs;
import com.sytatro.bestrecipes2.utils.FragmentUtils;
import com.sytatro.bestrecipes2.utils.Tracker;
import com.sytatro.monetize.MonetizeInfoView;
import com.sytatro.monetize.MonetizeManager;
import com.melmelix.lib.SADView;

import java.text.SimpleDateFormat;

public class MainFragment extends AbstractFragment {
	
	
	protected LinearLayout showCategoriesButton;
	protected LinearLayout searchButton;
	protected LinearLayout showFavoriteButton;
	protected LinearLayout showCartButton;
	protected LinearLayout lastCommentsButton;
	protected LinearLayout showRecipeMenuButton;
	protected LinearLayout goToUpdateActivity;
	protected TextView recipesCount;
	protected TextView dbRecipesCount;
	protected TextView dbIsEmpty;
	/**
	 * Recreated on every onResume; onPause unregisters whichever object was registered last.
	 */
	protected RecipesCountBroadcastReceiver brecipesCountReceiver;
	protected TextView updateNotUpdatedYet;
	protected RelativeLayout updateLayoutInetEnabled;
	protected RelativeLayout updateLayoutInetDisabled;
	/**
	 * Like brecipesCountReceiver, a new receiver object per resume, paired with unRegisterReciver
	 * in onPause.
	 */
	protected ADBroadcastReceiver adBR;
	protected TextView introDescription;
	/**
	 * Main content layout, kept apart from the view onCreateView returns and attached later in
	 * onActivityCreated.
	 */
	protected View fragmentView;
	protected SADView sadView;
	protected MonetizeInfoView monetizeInfoView;
	protected View includeBlockNewVersion;
	protected LinearLayout blockOurSite;
	protected TextView blockOurSiteTitleText;
	protected AccountInfoView accountInfoView;
	/**
	 * Cleared in onDestroy so the next getInstance builds a fresh fragment.
	 */
	private static MainFragment instance;
	
	/**
	 * One shared instance is created lazily and reused until it is destroyed. Its view fields
	 * always refer to the views from its most recent onCreateView.
	 */
	public static MainFragment getInstance() {
		if (instance == null) {
			instance = new MainFragment();
		}
		return instance;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag the host would not call onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {		
		super.onCreateOptionsMenu(menu, inflater);	    
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent because it is attached later through setContentView, not in the
		// returned container.
		fragmentView = inflater.inflate(R.layout.theme2_main, null);
		
		introDescription = (TextView) fragmentView.findViewById(R.id.introDescription);
		
		updateNotUpdatedYet = (TextView) fragmentView.findViewById(R.id.updateNotUpdatedYet);
		recipesCount = (TextView) fragmentView.findViewById(R.id.updateAvailableForUpdateCount);
		dbRecipesCount = (TextView) fragmentView.findViewById(R.id.dbRecipesCount);
		dbIsEmpty = (TextView) fragmentView.findViewById(R.id.dbIsEmpty);
		
		updateLayoutInetEnabled = (RelativeLayout) fragmentView.findViewById(R.id.updateLayoutInternetEnabled);
		updateLayoutInetDisabled = (RelativeLayout) fragmentView.findViewById(R.id.updateLayoutInternetDisabled);
		
		showCategoriesButton = (LinearLayout) fragmentView.findViewById(R.id.showCategoriesButton);
		showCategoriesButton.setOnClickListener(this);
		
		searchButton = (LinearLayout) fragmentView.findViewById(R.id.searchButton);
		searchButton.setOnClickListener(this);
		
		showFavoriteButton = (LinearLayout) fragmentView.findViewById(R.id.showFavoriteButton);
		showFavoriteButton.setOnClickListener(this);
		
		showCartButton = (LinearLayout) fragmentView.findViewById(R.id.showCartButton);
		showCartButton.setOnClickListener(this);

		showRecipeMenuButton = (LinearLayout) fragmentView.findViewById(R.id.showRecipeMenuButton);
		showRecipeMenuButton.setOnClickListener(this);
		// updateUI toggles the other buttons but not this one, so it stays hidden after creation.
		showRecipeMenuButton.setVisibility(View.GONE);		
		
		lastCommentsButton = (LinearLayout) fragmentView.findViewById(R.id.lastCommentsButton);
		lastCommentsButton.setOnClickListener(this);		
		
		blockOurSite = (LinearLayout) fragmentView.findViewById(R.id.blockOurSite);
		blockOurSite.setOnClickListener(this);
				
		blockOurSiteTitleText  = (TextView) fragmentView.findViewById(R.id.blockOurSiteTitleText);
		// The string resource holds HTML markup, which fromHtml turns into styled text.
		blockOurSiteTitleText.setText(Html.fromHtml(getResources().getString(R.string.mainActivity_blockOurSite_TitleText)));
		
		includeBlockNewVersion = fragmentView.findViewById(R.id.includeBlockNewVersion);
		includeBlockNewVersion.setOnClickListener(this);		
		
		goToUpdateActivity = (LinearLayout) fragmentView.findViewById(R.id.goToUpdateActivity);
		goToUpdateActivity.setOnClickListener(this);		
		
		// The progress layout is what the framework shows first; fragmentView goes into it only in
		// onActivityCreated.
		return inflater.inflate(R.layout.fragment_progress_main, container, false);
	}	
	
	/**
	 * Called at the end of onActivityCreated with the saved state.
	 * @param savedInstanceState
	 */
	protected void restoreSavedInstanceState(Bundle savedInstanceState) {
		
		
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
		// Must run before prepareUI, because prepareUI and updateUI switch between progress and
		// content through setContentShown.
		setContentView(fragmentView);
		Application.getInstance().getTracker().trackPageView(Tracker.TrackerName.APP_TRACKER, "/homePageActivity");	
		introDescription.setText(Html.fromHtml(getResources().getString(R.string.introDescription)));
		
		//реклама Google Play
		sadView = new SADView(getActivity(), "YOUR_SAD_APP_ID");
		((LinearLayout) fragmentView.findViewById(R.id.ourAppView)).addView(sadView);
		
		accountInfoView = new AccountInfoView(getActivity());
		((LinearLayout) fragmentView.findViewById(R.id.accountInfoView)).addView(accountInfoView);;		
		
		//реклама
		monetizeInfoView = MonetizeManager.getInstance().getInfoView(getActivity());		
		((LinearLayout)fragmentView.findViewById(R.id.monetizeInfoView)).addView(monetizeInfoView);
		
		if ("marketGooglePlay".equals("marketAmazon")) {
			monetizeInfoView.setVisibility(View.GONE);
		}
		
		// Depends on sadView existing, since the online branch calls loadAd on it.
		prepareUI();			
		
		// Runs last so restored state can override what prepareUI set; savedInstanceState is null
		// on first creation.
		restoreSavedInstanceState(savedInstanceState);
		
	}	
	
	/**
	 * Chooses the online or offline form of the update block; it is also rerun from onClick when
	 * the network returns.
	 */
	protected void prepareUI(){
		Application app = Application.getInstance();
		if (app.getUpdater().isNetworkAvailable()){
			updateLayoutInetDisabled.setVisibility(View.GONE);
			updateLayoutInetEnabled.setVisibility(View.VISIBLE);
			// Content stays hidden while server info loads; the next updateUI call shows it again.
			setContentShown(false);
			app.getUpdater().loadServerInfo();
			((LinearLayout)fragmentView.findViewById(R.id.ourAppView)).setVisibility(View.VISIBLE);
			if ("marketGooglePlay".equals("marketGooglePlay")){
				sadView.loadAd(Application.getInstance().getLanguage());
			}
		}else{
			updateLayoutInetEnabled.setVisibility(View.GONE);
			updateLayoutInetDisabled.setVisibility(View.VISIBLE);
			((LinearLayout)fragmentView.findViewById(R.id.ourAppView)).setVisibility(View.GONE);
			// Offline there is no server load to wait for, so the screen is filled and shown at
			// once.
			updateUI();
		}
	}
	
	/**
	 * The update text fills the resource's format placeholder with the server count, e.g. 12 new
	 * recipes puts 12 into the string; the local count is shown as a bare number.
	 */
	protected void updateRecipesCount(){
		Application app = Application.getInstance();
		recipesCount.setText(String.format(getString(R.string.mainActivity_availableUpdateCount),app.getUpdater().getNewServerRecipesCount()));
		dbRecipesCount.setText(String.valueOf(app.getUpdater().getAppRecipesCount()));
	}
	
	protected void updateUI(){
		Application app = Application.getInstance();		
		// Stays "-" when the stored time is zero or negative, meaning no update has been recorded.
		String lastUpdateDate = "-";
		if (app.getUpdater().getSettings().lastUpdateDate > 0)
			lastUpdateDate = new SimpleDateFormat("dd MMM yyyy, HH:mm").format(app.getUpdater().getSettings().lastUpdateDate);				
		
		updateNotUpdatedYet.setText(String.format(getResources().getString(R.string.updateLastDate),lastUpdateDate));
		
		updateRecipesCount();
		
		// With at least one local recipe the five browse buttons are shown; with none they are
		// hidden and the empty-database notice appears.
		if (app.getUpdater().getAppRecipesCount()>0){
			dbIsEmpty.setVisibility(View.GONE);
			showCategoriesButton.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.VISIBLE);
			showFavoriteButton.setVisibility(View.VISIBLE);
			showCartButton.setVisibility(View.VISIBLE);		
			lastCommentsButton.setVisibility(View.VISIBLE);
		}else{
			dbIsEmpty.setVisibility(View.VISIBLE);
			showCategoriesButton.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			showFavoriteButton.setVisibility(View.GONE);
			showCartButton.setVisibility(View.GONE);		
			lastCommentsButton.setVisibility(View.GONE);
		}
		
		// Only ever set visible here, so once shown the new-version block stays until the view is
		// rebuilt.
		if (app.isNewAppVersionAvailable)
			includeBlockNewVersion.setVisibility(View.VISIBLE);
		
		// Ends the hidden state set in prepareUI's online branch.
		setContentShown(true);
	}

	protected void checkForSelectLanguage(){
		// Reads the default shared preferences; a missing key counts as not selected.
		Boolean languageSelected = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("localeSelected", false);
		if (!languageSelected){
		}
		
	}
	
	protected void openSelectLanguage(){
		Intent intent = new Intent();
		intent.setClass(getActivity(), SelectLanguage.class);
		startActivity(intent);
	}	
	
	@Override
	public void onClick(View clikView) {
		// Each clickable view registered in onCreateView maps to one case by its id.
		switch (clikView.getId()) {		
		case R.id.includeBlockNewVersion:				
			if ("marketGooglePlay".equals("marketSamsung"))
				Dialogs.openAppInSamsungMarket();
			else if (!"marketGooglePlay".equals("marketAmazon"))
				Dialogs.openAppInGooglePlay();								
			break;			
		case R.id.searchButton:				
			FragmentUtils.goToActivity(getActivity(), SearchActivity.class);;						
			break;			
		case R.id.showCartButton:				
			FragmentUtils.goToActivity(getActivity(), ShopingCartActivity.class);			
			break;
		case R.id.showFavoriteButton:	
			FragmentUtils.showFragmentActivity(getActivity(), FavoriteListFragment.class);			
			break;
		case R.id.lastCommentsButton:	
			Dialogs.goToLastCommentsActivity(getActivity());						
			break;
		case R.id.showRecipeMenuButton:				
			// Signed-out users get the login dialog instead of the menu screen.
			if (!Application.getInstance().getAccount().isAutorized()){
				Application.getInstance().getAccount().showDialogLoginRequire(getActivity());
			}else
				FragmentUtils.showFragmentActivity(getActivity(), RecipeMenuCategoryListFragment.class);			
			break;	
		case R.id.blockOurSite:				
			Dialogs.openOurSite();			
			break;		
		case R.id.showCategoriesButton:			
			FragmentUtils.showFragmentActivity(getActivity(), CategoryListFragment.class);			
			break;		
		case R.id.goToUpdateActivity:	
			// Nothing happens offline. If the block is still in its offline form, prepareUI first
			// switches it to online and starts the server info load, then the update screen opens.
			if (Application.getInstance().getUpdater().isNetworkAvailable()){
				if (updateLayoutInetEnabled.getVisibility()!= View.VISIBLE)
					prepareUI();			
				Dialogs.goToUpdateActivity(getActivity());
			}				
			break;			
		default:
			break;
		} 		
	}
	
	@Override
	public void onResume() {
		// Receivers must be registered here and released in onPause; registering twice without
		// unregistering would leave the older receiver objects still attached.
		registerRecipeCountReciver();
		registerReciver();
		if (accountInfoView!=null){
			accountInfoView.registerReciver();
			accountInfoView.updateUI();
		}
		// Refreshes counts and buttons each time the screen returns, for example after an update
		// or favorites change elsewhere.
		updateUI();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		unRegisterRecipeCountReciver();
		unRegisterReciver();
		if (accountInfoView!=null)
			accountInfoView.unRegisterReciver();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Releases the application's wake lock and drops the static reference, so a later
		// getInstance does not return a destroyed fragment.
		Application.getInstance().wakeLockRelease();
		System.gc();		
		instance = null;
		super.onDestroy();

	}
	
	protected void registerReciver(){
		IntentFilter filter = new IntentFilter(Application.BROADCASTNAME_AD_VISIBLE);
		adBR = new ADBroadcastReceiver();
		getActivity().registerReceiver(adBR, filter);
	}
	
	protected void unRegisterReciver() {
		// Unregisters the receiver from the last registerReciver; Android throws
		// IllegalArgumentException if it was never registered, so calls must stay paired.
		getActivity().unregisterReceiver(adBR);
	}
	
	protected void registerRecipeCountReciver(){
		// Any broadcast with this action reaches RecipesCountBroadcastReceiver and triggers a full
		// updateUI.
		IntentFilter filter = new IntentFilter("com.sytatro.bestrecipes.recipescount");
		brecipesCountReceiver = new RecipesCountBroadcastReceiver();
		getActivity().registerReceiver(brecipesCountReceiver, filter);
	}
	
	protected void unRegisterRecipeCountReciver() {
		getActivity().unregisterReceiver(brecipesCountReceiver);
	}
	
	
	/**
	 * Reads the visibility flag, false when the extra is absent, and the accompanying text from
	 * ad-visibility broadcasts.
	 */
	public class ADBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {			
			Boolean visible = intent.getBooleanExtra(Application.FIELD_VISIBLE, false);
			String text = intent.getStringExtra(Application.FIELD_VISIBLE_TEXT);
		}
	}
	
	public class RecipesCountBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {					
			// Runs on the main thread, since context-registered receivers are called there by
			// default, so touching views is allowed.
			updateUI();
		}
	}		
	
	
	
}
