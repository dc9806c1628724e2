/*
 * Lets the user choose an app-wide font size offset with a seek bar and shows the chosen offset as
 * a number. On creation it reads the stored offset from the updater's settings, displays it, and
 * moves the seek bar to offset plus FONT_SIZE_DELTA. Each later progress change, possibly
 * including the one caused by that first setProgress, is shifted back by FONT_SIZE_DELTA, shown,
 * and saved through setAppFontSize.
 */
package com.sytatro.bestrecipes;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sytatro.bestrecipes2.utils.Tracker;

public class SettingsActivity extends AbstractActivity implements View.OnClickListener {

	public final static String FIELD_FONT_SIZE = "fieldFontSize";
	
	/**
	 * Seek bar progress is shifted by this amount so that progress 0 stands for an offset of -2.
	 */
	public final static int FONT_SIZE_DELTA = 2; 
	
	protected TextView textFontSize;

	protected SeekBar fontSizeSeekBar;
	
	protected SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {		 
			updateFontSize(progress);
		}

		@Override
        public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
        public void onStopTrackingTouch(SeekBar seekBar) {
		}		
		
	};
		
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, R.layout.settings_activity, "typeScroll");

		getSupportActionBar().setTitle(R.string.settingsActivityTitle);
		
		Application.getInstance().getTracker().trackPageView(Tracker.TrackerName.APP_TRACKER, "/settingsActivity");
					
		textFontSize = (TextView) findViewById(R.id.textFontSize);

		fontSizeSeekBar = (SeekBar) findViewById(R.id.fontSizeSeekBar);
		fontSizeSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		
		int appFontSizeDelta = Application.getInstance().getUpdater().getSettings().appFontSizeDelta;
		setTextFontSize(appFontSizeDelta);
		// The listener is already attached at this point, so if the progress actually changes
		// here, updateFontSize runs and writes the same offset back to settings.
		fontSizeSeekBar.setProgress(appFontSizeDelta + FONT_SIZE_DELTA);
				
	}
	
	@Override
	public void onClick(View clikView) {
		
	}
	
	protected void updateFontSize(int progress){

		// Converts progress back to an offset: progress 5 gives 5 - 2 = +3, and progress 0 gives
		// -2.
		int fontSize = progress - FONT_SIZE_DELTA;
		
		setTextFontSize(fontSize);
		
		Application.getInstance().getUpdater().getSettings().setAppFontSize(fontSize);		
		
	}
	
	protected void setTextFontSize(int fontSize){
		textFontSize.setText(String.valueOf(fontSize));
	}
	
}
