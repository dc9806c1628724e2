/*
 * Keeps the rate-us prompt state in private shared preferences named "rateUsSettings": a
 * never-show flag and a call counter. checkForShowDialog returns false once the flag has been
 * cleared; otherwise it advances the counter and returns true when the counter reaches
 * MAX_SHOW_COUNT.
 */
package com.sytatro.rateus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class RateUsSettings {
	
	protected String SHOW_COUNT_KEY = "SHOW_COUNT_KEY";
	protected String SHOW_NEVER   = "SHOW_NEVER";
	
	protected Boolean SHOW_STATUS_DISABLED = false;
	protected Boolean SHOW_STATUS_ENABLED = true;
	
	protected int MAX_SHOW_COUNT = 30; 
	
	SharedPreferences sharedSettings;
	
	public RateUsSettings(Context ctx){
		sharedSettings = ctx.getSharedPreferences("rateUsSettings", Context.MODE_PRIVATE);
	}
	
	public Boolean checkForShowDialog(){
		boolean showStatus = sharedSettings.getBoolean(SHOW_NEVER, SHOW_STATUS_ENABLED);
		
		if(showStatus != SHOW_STATUS_ENABLED){
			return false;
		}
		
		// With no stored count the read gives 1. The first 29 calls store 2 through 30 and return
		// false, and the 30th call reads 30, resets to 0 and returns true. After that, the prompt
		// comes back on every 31st call.
		int currentShowCount = sharedSettings.getInt(SHOW_COUNT_KEY, 1);
		
		if(currentShowCount >= MAX_SHOW_COUNT){
			
			saveShowCount(0);
			
			return true;
		}
		else{
			saveShowCount(currentShowCount+1);
			return false;
		}
	}
	
	public void saveNeverShow(){
		Editor editor = sharedSettings.edit();
		editor.putBoolean(SHOW_NEVER, SHOW_STATUS_DISABLED);
		editor.commit();
	}
	public void saveShowCount(int currentShowCount){
		Editor editor = sharedSettings.edit();
		editor.putInt(SHOW_COUNT_KEY, currentShowCount);
		editor.commit();
	}
}
