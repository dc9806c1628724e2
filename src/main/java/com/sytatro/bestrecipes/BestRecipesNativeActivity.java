/*
 * Shows the home screen with recipe update status and counts, and opens the category, favorites,
 * cart, update and language screens. onCreate binds the views and calls prepareUI, which picks the
 * online or offline layout by network state. When online, prepareUI also opens a progress dialog
 * and asks the updater for server info; updateUI then fills in the counts, the last update date
 * and the user ID. While the screen is resumed, a recipes-count broadcast refreshes the UI and
 * closes the dialog, and an ad-visibility broadcast can lock the disable-ad button. Both receivers
 * are registered in onResume and removed in onPause, so they exist only while the screen is in the
 * foreground.
 */
package com.sytatro.bestrecipes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytatro.ourapps.OurApps;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.SimpleDateFormat;

public class BestRecipesNativeActivity extends Activity implements OnClickListener
{
    /**
     * Only one of these two layouts is visible at a time, because prepareUI switches them by
     * network availability.
     */
    protected LinearLayout updateLayoutInetEnabled;
    protected LinearLayout updateLayoutInetDisabled;
    /**
     * Shows the last update date once one exists; while the stored date is 0 or less, updateUI
     * leaves the text from the layout in place.
     */
    protected TextView updateNotUpdatedYet;
    protected TextView recipesCount;
    protected TextView dbRecipesCount;
    protected TextView userInfo;
    protected TextView dbIsEmpty;
    protected Button showCategoriesButton;
    protected Button showFavoriteButton;
    protected Button showCartButton;
    protected Button buttonDisableAD;

    protected Button goToUpdateActivity;

    /**
     * A new instance of each receiver is created on every onResume, and these fields keep the
     * current instances so that onPause passes the same objects to unregisterReceiver.
     */
    protected RecipesCountBroadcastReceiver brecipesCountReceiver;
    protected ADBroadcastReceiver adBR;
    protected OurApps ourAppsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // hiding title

        setContentView(R.layout.main);

        Application.getInstance().getTracker(this).trackPageView("/homePageActivity");

        Intent i = getIntent();
        // An intent with withExit set to true asks this activity to close; finish only schedules
        // the close, so the rest of onCreate still runs.
        boolean withExit = i.getBooleanExtra("withExit", false);
        if (withExit){
            finish();
        }

        TextView introDescription = (TextView) findViewById(R.id.introDescription);
        // The intro resource is parsed as HTML so that its tags render as formatting and are not
        // shown as raw text.
        introDescription.setText(Html.fromHtml( getResources().getString(R.string.introDescription)));

        updateNotUpdatedYet = (TextView) findViewById(R.id.updateNotUpdatedYet);
        recipesCount = (TextView) findViewById(R.id.updateAvailableForUpdateCount);
        dbRecipesCount = (TextView) findViewById(R.id.dbRecipesCount);
        dbIsEmpty = (TextView) findViewById(R.id.dbIsEmpty);

        updateLayoutInetEnabled = (LinearLayout)findViewById(R.id.updateLayoutInternetEnabled);
        updateLayoutInetDisabled = (LinearLayout)findViewById(R.id.updateLayoutInternetDisabled);

        showCategoriesButton = (Button) findViewById(R.id.showCategoriesButton);
        showCategoriesButton.setOnClickListener(this);
        showFavoriteButton = (Button) findViewById(R.id.showFavoriteButton);
        showFavoriteButton.setOnClickListener(this);
        showCartButton = (Button) findViewById(R.id.showCartButton);
        showCartButton.setOnClickListener(this);
        buttonDisableAD = (Button) findViewById(R.id.buttonDisableAD);
        goToUpdateActivity = (Button) findViewById(R.id.goToUpdateActivity);
        goToUpdateActivity.setOnClickListener(this);
        // The apps panel is built in code with the updater's URL loader and placed in the
        // ourAppView container, which prepareUI hides when offline.
        ourAppsView = new OurApps(this, Application.getInstance().getUpdater().getUrlLoader());
        LinearLayout layoutOurApps = (LinearLayout)findViewById(R.id.ourAppView);
        layoutOurApps.addView(ourAppsView);
        userInfo = (TextView)findViewById(R.id.userInfo);

        // prepareUI must run after every view above is bound, because it and updateUI write to
        // these fields.
        prepareUI();

        checkForSelectLanguage();
    }

    /**
     * Online, shows the update layout and the apps panel, opens the shared progress dialog and
     * asks the updater to load server info; RecipesCountBroadcastReceiver closes that dialog when
     * a recipes-count broadcast arrives. Offline, shows the no-internet layout and hides the apps
     * panel. Both paths end in updateUI, so the screen reflects the updater's current state.
     */
    protected void prepareUI(){
        Application application = Application.getInstance();
        boolean hasNetwork = application.getUpdater().isNetworkAvailable();
        if (hasNetwork){
            updateLayoutInetDisabled.setVisibility(View.GONE);
            updateLayoutInetEnabled.setVisibility(View.VISIBLE);
            Application.getInstance().showProgressDialog(this);
            application.getUpdater().loadServerInfo();
            LinearLayout layout = (LinearLayout)findViewById(R.id.ourAppView);
            layout.setVisibility(View.VISIBLE);
            ourAppsView.showAppInfo();
        }
        else{
            updateLayoutInetEnabled.setVisibility(View.GONE);
            updateLayoutInetDisabled.setVisibility(View.VISIBLE);
            LinearLayout layout = (LinearLayout)findViewById(R.id.ourAppView);
            layout.setVisibility(View.GONE);
        }
        updateUI();
    }

    /**
     * Shows the number of new recipes on the server next to the number already stored in the app,
     * both as plain numbers.
     */
    protected void updateRecipesCount(){
        Application application = Application.getInstance();
        recipesCount.setText(String.valueOf(application.getUpdater().getNewServerRecipesCount()));
        dbRecipesCount.setText(String.valueOf(application.getUpdater().getAppRecipesCount()));
    }

    /**
     * Refreshes all status text from the updater. The browse buttons need local recipes, so an app
     * recipe count of 0 hides them and shows the empty-database notice, and a count of 1 or more
     * does the reverse.
     */
    protected void updateUI(){
        Application application = Application.getInstance();
		if (application.getUpdater().getSettings().lastUpdateDate > 0)
		{
			// lastUpdateDate is formatted as epoch milliseconds, giving day, abbreviated month and
			// year followed by 24-hour time in the device's default locale.
			String s = new SimpleDateFormat("dd MMM yyyy, HH:mm").format(application.getUpdater().getSettings().lastUpdateDate);
            updateNotUpdatedYet.setText(s);
		}
        updateRecipesCount();
        if (application.getUpdater().getAppRecipesCount() >0){
            dbIsEmpty.setVisibility(View.GONE);
            showCategoriesButton.setVisibility(View.VISIBLE);
            showFavoriteButton.setVisibility(View.VISIBLE);
            showCartButton.setVisibility(View.VISIBLE);
        }
        else{
            dbIsEmpty.setVisibility(View.VISIBLE);
            showCategoriesButton.setVisibility(View.GONE);
            showFavoriteButton.setVisibility(View.GONE);
            showCartButton.setVisibility(View.GONE);
        }
        userInfo.setText("User ID: "+ String.valueOf(Application.getInstance().getUserId()));
    }
	
	protected void goToUpdateActivity(){
		final Intent intent = new Intent(this, UpdateActivity.class);
        startActivity(intent);
	}
	
	protected void goToCategoryListActivity(){
        Intent intent = new Intent(this, CategoryListActivity.class);
        startActivity(intent);
	}

    protected void goToFavoriteListActivity(){
        Intent intent = new Intent(this, FavoriteListActivity.class);
        startActivity(intent);
    }
    protected void goToShopingCartActivity(){
        Intent intent = new Intent(this, ShopingCartActivity.class);
        startActivity(intent);
    }

    protected void checkForSelectLanguage(){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
        sPref.getBoolean("localeSelected",false);
    }

    protected void openSelectLanguage(){
        Intent intent = new Intent(this, SelectLanguage.class);
        startActivity(intent);
    }

    /**
     * Opening the options menu starts the language selection screen, and the default menu handling
     * still runs afterward.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        openSelectLanguage();
        return super.onMenuOpened(featureId, menu);
    }


    /**
     * Sends each click to a navigation method according to the view id; ids not listed here are
     * ignored.
     */
    public void onClick(View clikView) {
        switch(clikView.getId()){
        	case R.id.goToUpdateActivity:
        		 goToUpdateActivity();
        		break;
        	case R.id.updateButtonCheck:
        		prepareUI();
                ourAppsView.showAppInfo();
        		break;
        	case R.id.showCategoriesButton:
        		goToCategoryListActivity();
        		break;
            case R.id.showFavoriteButton:
                goToFavoriteListActivity();
                break;
            case R.id.showCartButton:
                goToShopingCartActivity();
                break;
            case R.id.buttonDisableAD:
                goToDisableAdActivity();
                break;
        }
    }

    protected void goToDisableAdActivity(){
        // Opens the market link from the DISABLEAD_APPMARKET_LINK string resource in whatever app
        // handles ACTION_VIEW, then records a disableAd event with value 1 in analytics.
        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(getResources().getString(R.string.DISABLEAD_APPMARKET_LINK)));
        startActivity(intent);
        GoogleAnalyticsTracker.getInstance().trackEvent("disableAd","gotoDisableAdApp","",1);
    }

    @Override
    public void onResume(){
        // Registering the receivers before updateUI means no broadcast that comes after this
        // refresh is missed while the screen is visible.
        registerRecipeCountReciver();
        registerReciver();
        updateUI();
        super.onResume();
    }

    @Override
    public void onPause(){
        // Each unregister call matches the registration in onResume; unregistering a receiver that
        // is not registered throws, so these calls depend on that pairing.
        unRegisterRecipeCountReciver();
        unRegisterReciver();
        super.onPause();
    }

    protected void registerReciver(){
        IntentFilter dfilter= new IntentFilter(Application.BROADCASTNAME_AD_VISIBLE);
        adBR= new ADBroadcastReceiver();
        registerReceiver(adBR, dfilter);
    }

    protected void unRegisterReciver(){
        unregisterReceiver(adBR);
    }

    protected void registerRecipeCountReciver(){
        IntentFilter dfilter= new IntentFilter("com.sytatro.bestrecipes.recipescount");
        brecipesCountReceiver= new RecipesCountBroadcastReceiver();
        registerReceiver(brecipesCountReceiver, dfilter);
    }

    protected void unRegisterRecipeCountReciver(){
        unregisterReceiver(brecipesCountReceiver);
    }

	/**
	 * Reacts to the recipes-count broadcast by redrawing the status from the updater and closing
	 * the shared progress dialog.
	 */
	public class RecipesCountBroadcastReceiver extends BroadcastReceiver
	{
		public RecipesCountBroadcastReceiver(){

		}
		public void onReceive(Context context, Intent intent){
            updateUI();
            Application.getInstance().hideProgressDialog();
		}
	}

    /**
     * When the broadcast reports ads disabled, replaces the disable-ad button's text with the text
     * carried by the broadcast and disables the button.
     */
    public class ADBroadcastReceiver extends BroadcastReceiver
    {
        public ADBroadcastReceiver(){

        }
        public void onReceive(Context context, Intent intent){
            // FIELD_VISIBLE carries the disabled flag: true means ads are hidden.
            Boolean adDisabled = intent.getBooleanExtra(Application.FIELD_VISIBLE,false);
            String adDisableText = intent.getStringExtra(Application.FIELD_VISIBLE_TEXT);

            // instanceof is false for a null field, so a missing button is skipped; a false or
            // absent flag leaves the button unchanged.
            if (adDisabled && buttonDisableAD instanceof Button){
                Button adButton = buttonDisableAD;
                adButton.setText(adDisableText);
                adButton.setEnabled(false);
            }
        }
    }
}
