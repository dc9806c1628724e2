/*
 * Lets the user pick Russian or English, stores the choice in Application and restarts the app
 * from its launch activity.
 */
package com.sytatro.bestrecipes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class SelectLanguage extends Activity{
	
	public static final String LANGUAGE_RU="ru";
	public static final String LANGUAGE_EN="en";
	/**
	 * Russian is the default language constant.
	 */
	public static final String DEFAULT_LANGUAGE=LANGUAGE_RU;
	public static final String FIELD_LOCALE_SELECTED="localeSelected";
	public static final String FIELD_LOCALNAME="languageName";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.selectlanguage_activity);
    }
	
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.languageRU:
			changeLanguage(LANGUAGE_RU);
			break;
		case R.id.languageEN:
			changeLanguage(LANGUAGE_EN);
			break;
		}

	}
	protected void changeLanguage(String language){
		Application.getInstance().setLanguage(language);
		Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
		// CLEAR_TOP removes activities above the launch activity if it is already in the task, and
		// finishing this screen keeps it off the back stack, so the app starts over with the new
		// language.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	
}
