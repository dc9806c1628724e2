/*
 * Static helpers that open app screens and dialog activities through explicit intents, open web
 * and store links in a browser-style ACTION_VIEW intent, and send a tracker event after each site
 * or store link is opened. The only state kept is a boolean in the private "dialogsSettings"
 * preferences, which limits the plans dialog to one showing. Link helpers that take no Context use
 * the application context, which is why openLink adds FLAG_ACTIVITY_NEW_TASK.
 */
package com.sytatro.bestrecipes.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.LastCommentsListActivity;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.UpdateActivity;
import com.sytatro.bestrecipes.Updater;
import com.sytatro.bestrecipes.dialogs.OurPlansDialog;
import com.sytatro.bestrecipes.dialogs.RecipeNotFoundDialog;
import com.sytatro.bestrecipes.dialogs.UpdateErrorDialog;
import com.sytatro.bestrecipes.dialogs.WarningAllDbUpdateDialog;
import com.sytatro.bestrecipes2.utils.Tracker;

public class Dialogs {

    /**
     * Name of the private preferences file that holds the dialog-shown flags.
     */
    public static final String FIELD_DIALOG_SETTINGS = "dialogsSettings";

    /**
     * Starts the plans dialog at most once per install. It needs the "OurPlansDialogShowed" flag
     * in the private "dialogsSettings" preferences to be unset, and fewer recipes available on the
     * server than in the app (the server gives every account all of its recipes).
     */
    public static void showDialogOurPlans(Context ctx){
        SharedPreferences sharedSettings = ctx.getSharedPreferences(FIELD_DIALOG_SETTINGS, Context.MODE_PRIVATE);
        Updater updater = Application.getInstance().getUpdater();

        //Если диалог ещё не показывали и доступных аккаунтов меньше, чем приложений
        if (!sharedSettings.getBoolean("OurPlansDialogShowed", false)
                && updater.getServerRecipesCount() < updater.getAppRecipesCount()
                ) {

            Intent intent = new Intent(ctx, OurPlansDialog.class);
            ctx.startActivity(intent);

            // The flag is written after the dialog is started, and commit() writes it
            // synchronously, so a second call right after this one already sees true.
            SharedPreferences.Editor editor = sharedSettings.edit();
            editor.putBoolean("OurPlansDialogShowed", true);
            editor.commit();
        }
    }

    /**
     * The recipe id travels to the dialog as the int extra "recipeId".
     */
    public static void showRecipeNotFound(Context ctx, int recipeId){
        Intent intent = new Intent(ctx, RecipeNotFoundDialog.class);
        intent.putExtra("recipeId",recipeId);
        ctx.startActivity(intent);
    }

    public static void showDialogWarningAllDBUpdate(Context ctx){
        Intent intent = new Intent(ctx, WarningAllDbUpdateDialog.class);
        ctx.startActivity(intent);
    }

    public static void goToUpdateActivity(Context ctx){
        Intent intent = new Intent(ctx, UpdateActivity.class);
        ctx.startActivity(intent);
    }

    public static void goToLastCommentsActivity(Context ctx){
        Intent intent = new Intent(ctx, LastCommentsListActivity.class);
        ctx.startActivity(intent);
    }

    /**
     * Needs no caller Context, because it falls back to the application context.
     */
    public static void openLink(String url){
        openLink(url, Application.getInstance().getApplicationContext());
    }

    public static void openLink(String url, Context ctx){

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context such as the application context
        // requires FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    public static void showErrorUpdate(Context ctx){
        Intent intent = new Intent(ctx, UpdateErrorDialog.class);
                // NEW_TASK lets callers pass a non-Activity context here as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public static void openOurSite(){
        openLink("http://our-site.example/");
        // The event is logged after the link is opened, under category "ourSite".
        Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "ourSite", "click", "", 1L);
    }

    public static void openAppInGooglePlay(){
        // The store link comes from a string resource, so it can change without touching this
        // code.
        openLink(Application.getInstance().getApplicationContext().getResources().getString(R.string.BESTRECIPES_APPMARKET_LINK));
        Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "newVersion", "click", "", 1L);
    }

    public static void openAppInSamsungMarket(){
        // Logs the same "newVersion" click event as the other store link, so the tracker does not
        // tell the two stores apart.
        openLink(Application.getInstance().getApplicationContext().getResources().getString(R.string.BESTRECIPES_SAMSUNGAPPMARKET_LINK));
        Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "newVersion", "click", "", 1L);
    }
}
