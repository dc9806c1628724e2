/*
 * Rate-us prompt screen whose three buttons each log a "rating" analytics event and then close the
 * screen. The rate button opens the store link held in string resources. Both it and the never
 * button store the never-show flag through RateUsSettings, so checkForShowDialog returns false
 * from then on.
 */
package com.sytatro.rateus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.sytatro.bestrecipes.R;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class RateUsActivity extends Activity {
	
	protected RateUsSettings settings;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rate_us);
        
        settings = new RateUsSettings(this);
    }
    
    public void onClick(View view) 
    {
        switch (view.getId()) {
        case R.id.rateUsRateButton:
            Intent intent = new Intent(Intent.ACTION_VIEW, 
                    Uri.parse(this.getResources().getString(R.string.BESTRECIPES_APPMARKET_LINK)));
            startActivity(intent);
            settings.saveNeverShow();
            
            GoogleAnalyticsTracker.getInstance().trackEvent(
            		"rating",
            		"rateUsRateButton",
	            	"",
	            	1);
            break;

        // The later button leaves the settings untouched, so the show counter in RateUsSettings
        // will bring the prompt back.
        case R.id.rateUsLaterButton:
        	
        	GoogleAnalyticsTracker.getInstance().trackEvent(
        			"rating",
        			"rateUsLaterButton",
        			"",
        			1);
            break;
            
        case R.id.rateUsNeverButton:
            settings.saveNeverShow();
            
            GoogleAnalyticsTracker.getInstance().trackEvent(
            		"rating",
            		"rateUsNeverButton",
            		"",
            		1);
            break;
        }
        // finish runs after any click, including one from a view whose id matches no case.
        finish();		
    }
}
