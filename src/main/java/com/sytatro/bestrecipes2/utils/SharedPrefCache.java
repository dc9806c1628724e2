/*
 * Stores strings in a private SharedPreferences file, each prefixed with an expiry time in millis.
 * Reads parse that prefix and delete expired or malformed entries as they find them, so stale data
 * is never returned. The preferences object is fetched once, on first use, and reused by every
 * read, write and removal.
 */
package com.sytatro.bestrecipes2.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefCache {

    protected Context ctx;
    protected SharedPreferences sharedPref;

    protected static final String KEY_TTL = "ttl";
    protected static final String KEY_DATA = "data";

    public SharedPrefCache(Context ctx){
        this.ctx = ctx;
    }

    /**
     * Lazy getter that every other method goes through, so the preferences file is opened only
     * once per instance.
     */
    protected SharedPreferences getSharedPreferences(){
        if(sharedPref == null) {
            sharedPref = ctx.getSharedPreferences("sharedPrefCache", Context.MODE_PRIVATE);
        }
        return sharedPref;
    }

    /**
     * A ttl of 0 is stored as the prefix "0", which getStringCache treats as never expiring.
     */
    public void setStringCache(String key, String cachedData){
        setStringCache(key, cachedData, 0);
    }

    public void setStringCache(String key, String cachedData, long ttl){
        ttl = ttl * 1000L;
        // Seconds become millis. Zero is kept as 0, which never expires. Any other result below the
        // current time counts as relative (3600 -> now + 3,600,000); anything larger is kept as an
        // absolute epoch time in millis.
        long currentMilis = System.currentTimeMillis();

        // Stored as "<expiry millis>|<data>"
        String value = String.valueOf(ttl != 0 && ttl < currentMilis ? ttl+currentMilis : ttl)+"|"+cachedData;
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(key, value);
        // commit writes synchronously before returning, so an immediate getStringCache sees the
        // new value.
        editor.commit();
    }

    public String getStringCache(String key){
        String result = null;
        String cachedData = getSharedPreferences().getString(key, null);
        if(cachedData != null){
            // The limit of 2 splits only at the first '|', so a '|' inside the cached data stays
            // part of the data: "500|a|b" gives "500" and "a|b".
            String[] splitedData = cachedData.split("\\|", 2);
            // A value with no separator cannot carry an expiry, so it is deleted and null is
            // returned.
            if(splitedData.length < 2){
                removeStringCache(key);
            } else {
                // A prefix that is not a number makes parseLong throw NumberFormatException, which
                // reaches the caller.
                long ttl = Long.parseLong(splitedData[0]);
                // An expiry equal to the current time already counts as expired. The entry is
                // removed and null is returned.
                if(ttl != 0 && ttl <= System.currentTimeMillis()){
                    removeStringCache(key);
                } else{
                    result = splitedData[1];
                }
            }
        }
        return result;
    }

    protected void removeStringCache(String key){
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(key);
        editor.commit();
    }
}
