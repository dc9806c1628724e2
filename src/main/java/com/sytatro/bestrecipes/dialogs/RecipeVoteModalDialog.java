/*
 * Modal dialog that lets the user rate a recipe with a RatingBar. The constructor inflates the
 * layout, registers itself as the click handler and preloads any earlier vote from the local
 * database. OK sends the rating to the vote API only when the network is available. On an "ok"
 * response it stores the vote locally, along with the new aggregate rating when the server returns
 * one, and passes that rating to the optional OnRateListener. Cancel, an error and any completed
 * response each dismiss the dialog.
 */
package com.sytatro.bestrecipes.dialogs;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.RatingBar;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.UrlLoader;
import com.sytatro.bestrecipes2.dialogs.AbstractModalDialog;
import com.sytatro.bestrecipes2.utils.Tracker;
import com.sytatro.bestrecipes2.utils.Utils;

import org.json.JSONObject;

public class RecipeVoteModalDialog extends AbstractModalDialog implements View.OnClickListener{

    private static final String DIALOG_RATING_TAG = "android:dialogShowing";

    protected int recipeId;

    protected RatingBar ratingBar;

    /**
     * Receives the server's new aggregate rating and vote count after a successful vote that
     * returned a "data" object.
     */
    public interface OnRateListener{
        public void onRate(float rating, int votesCount);
    }

    protected OnRateListener listener;

    public RecipeVoteModalDialog(Context ctx, int recipeId){
        super(ctx, R.layout.dialog_recipe_vote);
        this.recipeId = recipeId;
        ratingBar = (RatingBar)findViewById(R.id.ratingBar);
        setOnClickListener(this);
        // Must run after ratingBar is looked up, because loadVote writes the stored rating into
        // it.
        loadVote();
    }

    public void setOnRateListener(OnRateListener listener){
        this.listener = listener;
    }

    protected void loadVote(){
        Cursor cr = Application.getInstance().getDB().getUserVote(recipeId);
        // With no stored vote, the bar keeps its layout default; the cursor is closed in both
        // cases.
        if (cr.moveToFirst()){
            ratingBar.setRating(cr.getFloat(cr.getColumnIndex("Rating")));
        }
        cr.close();
    }

    protected void vote(final int recipeId, final int rating){
        Application.getInstance().getTracker().trackEvent(
                Tracker.TrackerName.APP_TRACKER,
                "rateDialog",
                "vote_recipeId:" + String.valueOf(recipeId) + ", rating:" + String.valueOf(rating),
                "",
                1L
        );
        // Kept in a local so the response callback can reach the database.
        final Application app = Application.getInstance();
        // Sends the recipe id, the integer rating and the account token as query parameters; the
        // response is handled by the listener below.
        Application.getInstance().getUpdater().getUrlLoader().getJSONUrl(String.format("https://api.cookbook.example/recipe/vote/?recipe_id=%s&rating=%s&auth_token=%s",recipeId,rating, Application.getInstance().getAccount().getSettings().getToken()), new UrlLoader.OnUrlLoadJsonListener() {
            @Override
            public void onComplete(JSONObject content) {
                try{
                    // optString returns an empty string when "status" is missing, so only an
                    // explicit "ok" saves anything, but the dialog is still dismissed.
                    if(content.optString("status").equals("ok")){
                        // The user's vote is saved before "data" is checked, so it is recorded
                        // even when no aggregate comes back.
                        app.getDB().addUserVote(recipeId,rating);
                        if(content.has("data")){
                            JSONObject votesRating = content.getJSONObject("data");
                            app.getDB().updateRecipeRating(recipeId,votesRating.getDouble("new_rating"),votesRating.getInt("votes_count"));
                            // new_rating is read as a string and parsed, so "4.5" becomes 4.5f; an
                            // exception anywhere in this block skips the remaining steps but still
                            // reaches dismiss.
                            if(listener != null) listener.onRate(Float.valueOf(votesRating.getString("new_rating")), votesRating.getInt("votes_count"));
                        }
                        Utils.showToast(getContext().getResources().getString(R.string.recipeVoteRatedSuccesfully));
                    }
                } catch (Exception e){
                }
                // Runs for every completed response, whatever its status.
                dismiss();
            }

            @Override
            public void onError(String description) {
                System.out.print(description);
                Utils.showToast(getContext().getResources().getString(R.string.recipeVoteRatedError));
                dismiss();
            }
        });
    }


    @Override
    public void onClick(View clikView) {
        switch (clikView.getId()) {
            case R.id.buttonOk:

                Application app = Application.getInstance();

                if(app.getUpdater().isNetworkAvailable()){
                    // getRating returns a float and the cast truncates it, so 3.5 stars is sent as
                    // 3.
                    vote( recipeId, (int)ratingBar.getRating());
                } else {
                    // The dialog stays open so the user can try again once connected.
                    Utils.showToast(getContext().getResources().getString(R.string.recipeVoteInternetRequired));
                }
                break;

            case R.id.buttonCancel:
                dismiss();
                break;
        }
    }
}
