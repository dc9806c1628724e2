/*
 * Sends Google Analytics events and screen views through tracker objects keyed by TrackerName.
 * Each tracker is built from R.xml.app_tracker on first request and kept in a per-instance map, so
 * later calls reuse it. Both sending methods fetch their tracker through getTracker before
 * building the hit.
 */
package com.sytatro.bestrecipes2.utils;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;

public class Tracker {

    public static enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
    }

    /**
     * Holds one tracker per TrackerName for the life of this object, filled lazily by getTracker.
     */
    protected HashMap<TrackerName, com.google.android.gms.analytics.Tracker> mTrackers = new HashMap<TrackerName, com.google.android.gms.analytics.Tracker>();

    protected Application app;

    public Tracker(Application app){
        this.app = app;
    }

    public com.google.android.gms.analytics.Tracker getTracker(TrackerName trackerId)  {
        // Only the first request for a given name creates a tracker; later requests return the
        // stored one.
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(app);
            com.google.android.gms.analytics.Tracker t = null;
            switch (trackerId){
                case APP_TRACKER:
                    t = analytics.newTracker(R.xml.app_tracker);
                    break;
            }
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }


    public void trackEvent(TrackerName trackerId, String categoryId, String actionId, String labelId, long value){
        getTracker(trackerId).send(new HitBuilders.EventBuilder()
                        .setCategory(categoryId)
                        .setAction(actionId)
                        .setLabel(labelId)
                        .setValue(value)
                        .build()
        );
    }

    public void trackPageView(Tracker.TrackerName trackerId, String path){
        com.google.android.gms.analytics.Tracker t = getTracker(trackerId);
        // setScreenName stays set on the tracker, so this path also labels later hits sent through
        // the same tracker.
        t.setScreenName(path);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

}
