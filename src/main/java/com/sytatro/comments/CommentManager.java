/*
 * Opens the comment rules screen as a new activity from the given context, then logs a tracker
 * event.
 */
package com.sytatro.comments;

import android.content.Context;
import android.content.Intent;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes2.utils.Tracker;

public class CommentManager {
    
    public void showDialogRules(Context ctx) {
        Intent intent = new Intent(ctx, CommentRulesDialog.class);
        ctx.startActivity(intent);
        Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "commentRulesDialog", "open", "", 1L);
    }
}
