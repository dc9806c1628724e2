/*
 * Caches strings in a private SharedPreferences file, each stored as an expiry time in
 * milliseconds, a "|" and the data. Reads return the data only while that time is zero or in the
 * future, and they remove stale or malformed entries.
 */
package com.sytatro.AD;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefCache {
	protected static final String KEY_DATA = "data";
	protected static final String KEY_TTL = "ttl";
	protected Context ctx;
	protected SharedPreferences sharedPref;
	public SharedPrefCache(Context ctx) {
        this.ctx = ctx;
    }
	protected SharedPreferences getSharedPreferences(){
		if(sharedPref == null) 			
			sharedPref = ctx.getSharedPreferences("sharedPrefCache", Context.MODE_PRIVATE);
		return sharedPref;
	}
	public void setStringCache(String name, String data){
		setStringCache(name, data, 0);
	}
	// ttl in seconds; 0 means the value never expires
	public void setStringCache(String name, String data, long ttl){
		ttl = ttl * 1000;
        long now = System.currentTimeMillis();
		// A relative ttl becomes an absolute expiry. For example, 60 seconds gives 60000, which is
		// below the current time, so it becomes now + 60000. Values of at least now are kept as
		// absolute times.
		if(ttl != 0 && ttl < now)
			ttl += now;
		
		String resultValue = String.valueOf(ttl) + "|" + data;
		
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString(name, resultValue);
        editor.commit();
	}
	public String getStringCache(String name){
		String resultValue = null;
		String cachedValue = getSharedPreferences().getString(name, null);
		if(cachedValue != null){
			// Limit 2 splits at the first "|" only, so the data itself may contain "|". An entry
			// without any "|" is deleted and null is returned.
			String[] splitedCachedValue = cachedValue.split("\\|", 2);
			if(splitedCachedValue.length < 2){
				removeStringCache(name);
			}
			else{
				long ttl = Long.parseLong(splitedCachedValue[0]);
				if(ttl==0 || ttl > System.currentTimeMillis()){
					resultValue = splitedCachedValue[1];
				}
				else 
					removeStringCache(name);
			}

		}
		return resultValue;
	}	
	protected void removeStringCache(String name){
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.remove(name);
        editor.commit();
	}

}
