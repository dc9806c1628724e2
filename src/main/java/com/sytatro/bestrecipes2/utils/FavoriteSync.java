/*
 * Syncs favorite recipes between the local database and the server on a background thread. sync
 * gathers the local favorite ids, posts those not added before the last sync, adds the ids the
 * server returns that are not local, and deletes the local ids the server left out. The time of
 * the last success, in seconds, is kept in shared preferences and drives the once-a-day check in
 * isNeedSync. Results reach the listener on the main thread through a handler.
 */
package com.sytatro.bestrecipes2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes2.api.AppApiException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class FavoriteSync {
    static public int CALLMETHOD_ONSYNCED  = 1;
    static public int CALLMETHOD_ONERROR    = 2;

    protected String KEY_LASTSYNC_DATE      = "lastSyncDate";

    protected Handler handler;
    protected SharedPreferences sharedSettings;
    protected OnSyncListener listener;
    /**
     * Filled by getPostDataForSync and consumed by the sync thread; any ids still in it after the
     * server reply are the ones to delete.
     */
    protected List<Integer> inFavoritesIds;

    public FavoriteSync() {
        // Bound to the main looper, so listener callbacks run on the UI thread whatever thread
        // sync uses.
        handler = new Handler(Looper.getMainLooper());
        inFavoritesIds = new ArrayList<Integer>();
        sharedSettings = Application.getInstance().getApplicationContext().getSharedPreferences("favoritesSync", Context.MODE_PRIVATE);
    }

    public void setOnSyncListener(OnSyncListener listener) {
       this.listener = listener;
    }

    /**
     * The listener is kept in a field, so a later sync() without one reuses it.
     */
    public void sync(OnSyncListener listener) {
        this.listener = listener;
        this.sync();
    }

    public void sync() {
        Thread syncThread = new Thread() {
            public void run() {
                try
                {
                    String postData = getPostDataForSync();
                    JSONObject jsonResponse = Application.getInstance().getUpdater().getApiUrlLoader().loadUrlJSONObjectData( String.format("https://api.recipes.example/recipe/syncfavorites/?auth_token=%s", Application.getInstance().getAccount().getSettings().getToken()), postData);

                    // An error object in the reply becomes an exception, which the catch below
                    // turns into onError.
                    if(!jsonResponse.isNull("error")) {
                        throw new AppApiException(jsonResponse.getJSONObject("error").optInt("code"),
                                                  jsonResponse.getJSONObject("error").optString("message"),
                                                  jsonResponse.getJSONObject("error").optString("field_name"),
                                                  jsonResponse.getJSONObject("error").optString("field_value")
                                                  );
                    }

                    JSONObject items = jsonResponse.getJSONObject("data").optJSONObject("items");
                    if (items != null)
                    {
                        Iterator<String> iteratorData = items.keys();
                        while (iteratorData.hasNext())
                        {
                            Integer id = Integer.valueOf(iteratorData.next());
                            // Example: local ids 3 and 5 with server items 5 and 7 add 7, keep 5,
                            // and leave 3 in the list to be deleted.
                            if (!inFavoritesIds.contains(id))
                            {
                                Application.getInstance().getDB().addToFavorite(id);
                            }
                            // id is an Integer, so this calls remove(Object); remove(int) would
                            // drop by position instead.
                            inFavoritesIds.remove(id);
                            iteratorData.remove();
                        }
                    }

                    for (int i = 0; i < inFavoritesIds.size(); i++)
                    {
                        Application.getInstance().getDB().markForDeleteInFavorite(inFavoritesIds.get(i));
                    }
                    Application.getInstance().getDB().removeDeletedFromFavorite();

                    setLastSyncDate();

                    callListsner(CALLMETHOD_ONSYNCED);

                } catch (Exception e) {
                    e.printStackTrace();
                    callListsner(CALLMETHOD_ONERROR);
                }
            }
        };
        syncThread.start();
    }

    public Boolean isNeedSync() {
        int lastSyncedTime = getLastSyncDate();
        // Due once a day has passed: a sync stored at 1,000,000 seconds is due again from
        // 1,086,400 on, and a stored 0 is always due.
        if (lastSyncedTime > System.currentTimeMillis()/1000 - (24 * 60 * 60)) {
            return false;
        }
        return true;
    }

    public void setNeedSync() {
        // Storing 0 makes the next isNeedSync return true and makes getPostDataForSync send every
        // favorite.
        updateLastSyncDate(0);
    }

    public int getLastSyncDate() {
        return sharedSettings.getInt(KEY_LASTSYNC_DATE, 0);
    }

    public void setLastSyncDate() {
        // Seconds since the epoch, stored as an int.
        int currentTime = (int)Math.ceil(System.currentTimeMillis()/1000);
        updateLastSyncDate(currentTime);
    }

    public void updateLastSyncDate(int lastDate) {
        SharedPreferences.Editor editor = sharedSettings.edit();
        editor.putInt(KEY_LASTSYNC_DATE, lastDate);
        // commit writes synchronously; when called from sync it runs on the background thread.
        editor.commit();
    }

    protected String getPostDataForSync() {

        StringBuilder postData = new StringBuilder();
        inFavoritesIds.clear();

        Cursor cr = Application.getInstance().getDB().getFavoritesTable();

        if (cr.getCount() == 0)
        {
            cr.close();
            return postData.toString();
        }

        int lastDate = getLastSyncDate();

        if (cr.moveToFirst() || cr.getCount() > 0) {
            for (int i=0; i<cr.getCount(); i++) {
                try {
                    int id              = cr.getInt(cr.getColumnIndex("CookBook_ID"));
                    int dateAddToFvorite   = cr.getInt(cr.getColumnIndex("Date"));
                    // Every row's id goes into the list, even for rows that are not sent, so the
                    // server reply is compared against all local favorites.
                    inFavoritesIds.add(id);
                    // favorites added before the last sync are not sent again
                    if ((lastDate > 0 && dateAddToFvorite > 0) && dateAddToFvorite < lastDate)
                    {
                        cr.moveToNext();
                        continue;
                    }
                    // Each entry has two fields; for example, id 12 with date 1700 gives
                    // favorites[12][id]=12&favorites[12][date]=1700& with a trailing ampersand.
                    postData.append("favorites[" + id + "][id]=").append(id).append("&").append("favorites[" + id + "][date]=").append(dateAddToFvorite).append("&");

                } catch (Exception e) {
                    // A bad row is printed and skipped; the cursor still advances below.
                    System.out.print(e.getMessage());
                }
                cr.moveToNext();
            }
        }
        cr.close();
        return postData.toString();
    }

    protected void callListsner(final int callMethod) {
        Runnable myRunnable = new Runnable() {
          public void run() {
            if (listener != null) {
                // Any value other than CALLMETHOD_ONSYNCED is reported as an error.
                if (callMethod == FavoriteSync.CALLMETHOD_ONSYNCED) {
                    listener.onSynced();
                } else {
                    listener.onError();
                }
            }
          }
        };
        handler.post(myRunnable);
    }



    public interface OnSyncListener {

        /**
         * Called when synced.
         */
        void onSynced();

        /**
         * Failed to sync
         */
        void onError();
    }


}
