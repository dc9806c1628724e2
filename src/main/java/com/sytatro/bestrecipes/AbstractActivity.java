package com.sytatro.bestrecipes;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.sytatro.bestrecipes.view.PageView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AbstractActivity extends SherlockFragmentActivity {
	protected ADBroadcastReceiver adBR;
	protected PageView pageView;

	protected GoogleAnalyticsTracker gaTracker;

	public void onCreate(Bundle savedInstanceState, int contentViewId,
			int titleId, String backButtonClass) {
		onCreate(savedInstanceState, contentViewId, titleId, backButtonClass, true);
	}

	public void onCreate(Bundle savedInstanceState, int contentViewId,
			int titleId, String backButtonClass, Boolean adCanVisible) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView below, because Android refuses window features once
		// content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		System.gc();

		pageView = new PageView(this, backButtonClass, adCanVisible);
		setContentView(pageView);

		pageView.setContent(contentViewId);
		pageView.setPageTitle(getResources().getString(titleId));

		gaTracker = Application.getInstance().getTracker(this);
	}

	/** For the screens under the action bar, which carries their title. */
	public void onCreate(Bundle savedInstanceState, int contentViewId, String pageType) {
		super.onCreate(savedInstanceState);
		pageView = new PageView(this, pageType, true);
		setContentView(pageView);
		pageView.setContent(contentViewId);
		gaTracker = Application.getInstance().getTracker(this);
	}

	public PageView getPageView() {
		return pageView;
	}

	public GoogleAnalyticsTracker getGaTracker() {
		return gaTracker;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		ComponentName compnanteName = intent.getComponent();

		// если запустили активити с рекламой, то нужно отключить рекламу во всем приложении
		// до конца работы
		if (compnanteName != null
				&& compnanteName.toString().contains(
						"com.google.ads.AdActivity")) {
			Application.getInstance().setAdDisabled(true);
			pageView.adMob.setVisibility(View.GONE);
			getGaTracker().trackEvent("ad", "disabled", "", 1);
		}

		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onResume() {
		// Registered on resume and removed on pause, so only the foreground activity reacts to ad
		// broadcasts. Each resume creates a fresh receiver, and pause unregisters that same
		// instance; the ad slot is read again, as ads may have been disabled meanwhile.
		registerReciver();
		updateAdUI();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		unRegisterReciver();
		super.onPause();
	}

	public class ADBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra named FIELD_VISIBLE carries the disabled flag, so true hides the ad. A
			// missing extra reads as false and shows it.
			Boolean adDisabled = intent.getBooleanExtra(Application.FIELD_VISIBLE, false);
			updateAdUI(adDisabled);
		}
	}
	
	public void updateAdUI(Boolean adDisabled) {
		if (adDisabled) {
			pageView.adMob.setVisibility(View.GONE);
			// Only hiding the ad recalculates the page height.
			pageView.updateLayoutHeight();
		} else {
			pageView.adMob.setVisibility(View.VISIBLE);
		}
	}
	
	public void updateAdUI() {
		updateAdUI(Application.getInstance().adDisabled());
	}
	
	protected void registerReciver() {
		IntentFilter filter = new IntentFilter(Application.BROADCASTNAME_AD_VISIBLE);
		adBR = new ADBroadcastReceiver();
		registerReceiver(adBR, filter);
	}
	
	protected void unRegisterReciver() {
		unregisterReceiver(adBR);
	} 
}
