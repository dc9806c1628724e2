/*
 * Shows the state of a recipe update and lets the user start one, reading and writing everything
 * through the shared Updater from Application. onCreate finds the views, fills the form via
 * updateUI and wires the two buttons. Pressing start locks the settings, registers for progress
 * broadcasts, copies the chosen options into the Updater settings and then starts UpdateService,
 * which works from that same Updater. Two receivers redraw the screen on "recipescount" and
 * "updateprogress" broadcasts. They are registered in onCreate and onResume and unregistered in
 * onPause, and a null field marks a receiver that is not registered.
 */
package com.sytatro.bestrecipes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.SimpleDateFormat;

public class UpdateActivity extends AbstractActivity {
	
	/**
	 * Null while not registered; only the register and unregister methods below set or clear it,
	 * and the same holds for updateProgressReceiver.
	 */
	protected RecipesCountBroadcastReceiver brecipesCountReceiver;
	protected UpdateProgressBroadcastReceiver updateProgressReceiver;
	protected LinearLayout updateProgressBar;
	protected TextView updateProgressStatus;
	protected TextView updateNotUpdatedYet;
	protected TextView recipesCount;
	protected TextView startUpdateTextView;
	protected TextView updateFinishedTextView;
	protected TextView updateInBackroundShowRecipesTextView;
	
	protected LinearLayout showRecipesLayout;
	protected Button showRecipes;
	
	protected TextView updateStartedHeader;
	protected Updater updater;
	
	protected RadioButton downloadPhotoEnabled;
	protected RadioButton downloadPhotoDisabled;
	protected CheckBox updateAllDB;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.update_activity, R.string.updateActivityTitle, "typeScroll");
		this.getGaTracker().trackPageView("/updateActivity");
		updater = Application.getInstance().getUpdater();

		// Server info is requested only when the network is up; otherwise updateUI shows whatever
		// count the Updater already holds.
		if(updater.isNetworkAvailable()) {
			updater.loadServerInfo();
		}
		
		updateNotUpdatedYet = (TextView) findViewById(R.id.updateNotUpdatedYet);
		recipesCount = (TextView) findViewById(R.id.updateAvailableForUpdateCount);
		
		downloadPhotoDisabled = (RadioButton) findViewById(R.id.downloadPhotoDisabled);
		downloadPhotoEnabled = (RadioButton) findViewById(R.id.downloadPhotoEnabled);
		updateAllDB = (CheckBox) findViewById(R.id.updateAllDB);
		
		updateProgressStatus = (TextView) findViewById(R.id.updateProgressStatus);		
		updateProgressBar = (LinearLayout) findViewById(R.id.updateProgressBar);
		startUpdateTextView = (TextView) findViewById(R.id.startUpdateTextView);
		updateFinishedTextView = (TextView) findViewById(R.id.updateFinishedTextView);
		updateInBackroundShowRecipesTextView = (TextView) findViewById(R.id.updateInBackroundShowRecipesTextView);
		updateStartedHeader = (TextView) findViewById(R.id.updateStartedHeader);
		
		showRecipesLayout = (LinearLayout) findViewById(R.id.showRecipesLayout);
		
		showRecipes =  (Button) findViewById(R.id.showRecipes);
	  	showRecipes.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {		
				goToCategoryListActivity();
			    GoogleAnalyticsTracker.getInstance().trackEvent("update", "goToCategoryListActivity", "", 1);
		    }		
		});	
		
		final Button startUpdate =  (Button) findViewById(R.id.startUpdate);
	  	startUpdate.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
							    
				// The order matters: the progress receiver is registered before the service starts
				// so early broadcasts are not missed. The settings are written before
				// startUpdateService so the update reads the user's choices.
				startUpdate.setVisibility(View.GONE);
				
				updateProgressBar.setVisibility(View.VISIBLE);
				startUpdateTextView.setVisibility(View.VISIBLE);
				updateStartedHeader.setVisibility(View.VISIBLE);
			    setEnableUpdateSettingsUI(false);
			    registerUpdateProgressReciver();				
				saveUpdateSettings();
				startUpdateService();
		    }		
		});	
	  	
	    // onResume registers this receiver again right after onCreate, but the null guard turns
	    // that second call into a no-op.
	    registerRecipeCountReciver();
	    updateUI();
		
		// An update already running, for example after the activity was re-created, gets the same
		// locked, in-progress look. updateUI ran first, so the boxes show the saved choices before
		// setEnableUpdateSettingsUI hides the unchecked ones.
		if(updater.getUpdateStarted()){
			registerUpdateProgressReciver();
			setEnableUpdateSettingsUI(false);
			startUpdate.setVisibility(View.GONE);
			updateProgressBar.setVisibility(View.VISIBLE);
		}    
	}	
	
	protected void goToCategoryListActivity(){
		Intent intent = new Intent(this, CategoryListActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Refills the form from the Updater. The date label changes only when lastUpdateDate is above
	 * zero, so the layout's "not updated" text stays otherwise.
	 */
	protected void updateUI() {
		
		if(updater.getSettings().lastUpdateDate > 0) {
			
			// The pattern gives day, short month name, year and 24-hour time. format(Object) takes
			// the millisecond value as a Number.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");
            String lastUpdateDate = dateFormat.format(updater.getSettings().lastUpdateDate);
			updateNotUpdatedYet.setText(lastUpdateDate);
		}
		
		recipesCount.setText(String.valueOf(updater.getNewServerRecipesCount()));
		
		// A negative new-recipe count forces the full-database box on. Nothing here unchecks it,
		// so a box the user ticked stays ticked.
		if(updater.getNewServerRecipesCount() < 0){
			updateAllDB.setChecked(true);
		}
		
		if(updater.getSettings().downloadPhoto){
			downloadPhotoEnabled.setChecked(true);
			downloadPhotoDisabled.setChecked(false);
		}
		else{
			downloadPhotoEnabled.setChecked(false);
			downloadPhotoDisabled.setChecked(true);
		}		
	}
	
	/**
	 * Disabling also hides every option that is not checked, together with its label or line, so
	 * only the chosen settings stay visible during an update. Enabling shows all of them again.
	 */
	protected void setEnableUpdateSettingsUI(Boolean enable) {
		
		updateAllDB.setEnabled(enable);
		downloadPhotoDisabled.setEnabled(enable);
		downloadPhotoEnabled.setEnabled(enable);	
		
		if(!enable){
			
			if(!updateAllDB.isChecked()){
				updateAllDB.setVisibility(View.GONE);
				LinearLayout lineLayout = (LinearLayout) findViewById(R.id.updateAllDBLineLayout);
				lineLayout.setVisibility(View.GONE);
			}
			
			if(!downloadPhotoDisabled.isChecked()){
				downloadPhotoDisabled.setVisibility(View.GONE);
				TextView textView = (TextView) findViewById(R.id.downloadPhotoDisabledDescription);
				textView.setVisibility(View.GONE);
			}
			
			if(!downloadPhotoEnabled.isChecked()){
				downloadPhotoEnabled.setVisibility(View.GONE);
				TextView textView = (TextView) findViewById(R.id.downloadPhotoEnabledDescription);
				textView.setVisibility(View.GONE);
			}
		}
		else{
			
			LinearLayout lineLayout = (LinearLayout) findViewById(R.id.updateAllDBLineLayout);
			lineLayout.setVisibility(View.VISIBLE);
			updateAllDB.setVisibility(View.VISIBLE);
			downloadPhotoDisabled.setVisibility(View.VISIBLE);
			downloadPhotoEnabled.setVisibility(View.VISIBLE);
			
			TextView textView = (TextView) findViewById(R.id.downloadPhotoDisabledDescription);
			textView.setVisibility(View.VISIBLE);
			
			textView = (TextView) findViewById(R.id.downloadPhotoEnabledDescription);
			textView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * downloadPhoto becomes true only when the "enabled" radio is checked, and the "disabled"
	 * radio is never read. The values go into the shared settings object before saveSettings
	 * persists them.
	 */
	protected void saveUpdateSettings(){
		
		if(downloadPhotoEnabled.isChecked()){
			updater.getSettings().downloadPhoto = true;
		}
		else{
			updater.getSettings().downloadPhoto = false;
		}
		
		updater.getSettings().updateAllDB = updateAllDB.isChecked();
		
		updater.getSettings().saveSettings();
	}
	
	protected void startUpdateService(){
	    Intent intent = new Intent(this, UpdateService.class);
	    startService(intent); 
	}
	
	/**
	 * Ignores the intent's extras and redraws the whole form from the Updater.
	 */
	public class RecipesCountBroadcastReceiver extends BroadcastReceiver {
		
		@Override
	    public void onReceive(Context context, Intent intent) { 
			updateUI();
	    }
	}
	
	public class UpdateProgressBroadcastReceiver extends BroadcastReceiver {
		
		@Override
	    public void onReceive(Context context, Intent intent) { 
			
			// A missing "inProgress" extra reads as false, so such a broadcast is handled as the
			// end of the update.
			Boolean inProgress = intent.getBooleanExtra("inProgress", false);
			String message = intent.getStringExtra("message");
					
			// The update has ended: progress widgets are hidden and the message from the sender is
			// shown as the result.
			if(!inProgress){
				updateProgressBar.setVisibility(View.GONE);
				updateInBackroundShowRecipesTextView.setVisibility(View.GONE);
				updateStartedHeader.setVisibility(View.GONE);
				updateFinishedTextView.setText(message); //итог обновления: завершено или ошибка
				updateFinishedTextView.setVisibility(View.VISIBLE);
			}
			else{
				updateUI();
				updateProgressStatus.setText(message);
				
				// Once the app holds at least one recipe, the user can browse while the update
				// continues in the background.
				if(updater.getAppRecipesCount() > 0){
					startUpdateTextView.setVisibility(View.GONE);
					showRecipesLayout.setVisibility(View.VISIBLE);					
					updateFinishedTextView.setVisibility(View.GONE);
					updateInBackroundShowRecipesTextView.setVisibility(View.VISIBLE);
				}
			}
	    }
	}
	
	/**
	 * Registers both receivers each time the screen comes to the front; onPause releases both, so
	 * no broadcast reaches a paused screen.
	 */
	@Override
	public void onResume() {               
	    registerRecipeCountReciver();
	    registerUpdateProgressReciver();
	    super.onResume();
	}
	
	@Override
	public void onPause() {
	    unRegisterRecipeCountReciver();
	    unRegisterUpdateProgressReciver();
	    super.onPause();
	}
	
	protected void registerRecipeCountReciver() {		
		IntentFilter intentFilter = new IntentFilter("com.sytatro.bestrecipes.recipescount");
		// One receiver per field: a second call returns before registering a duplicate.
		if (brecipesCountReceiver != null) return; //уже зарегистрирован на этом экране
		brecipesCountReceiver = new RecipesCountBroadcastReceiver(); 
        registerReceiver(brecipesCountReceiver, intentFilter);
	}
	
	protected void unRegisterRecipeCountReciver() {
		unregisterReceiver(brecipesCountReceiver);
		// Clearing the field lets the next register call create and register a fresh receiver.
		brecipesCountReceiver = null;
	}
	
	protected void registerUpdateProgressReciver() {		
		IntentFilter intentFilter = new IntentFilter("com.sytatro.bestrecipes.updateprogress");
		if (updateProgressReceiver != null) return; //уже зарегистрирован на этом экране
		updateProgressReceiver = new UpdateProgressBroadcastReceiver(); 
        registerReceiver(updateProgressReceiver, intentFilter);
	}
	
	protected void unRegisterUpdateProgressReciver() {
		unregisterReceiver(updateProgressReceiver);
		updateProgressReceiver = null;
	}
	
}
