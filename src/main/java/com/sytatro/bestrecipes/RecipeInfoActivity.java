/*
 * Shows one recipe's details, read by id from the app database, and lets the user toggle it as a
 * favorite and open a rating dialog. onCreate reads the recipeId extra, binds the views and adds a
 * banner ad unless ads are disabled. It then runs loadRecipe, which fills the title, description,
 * author, ingredients, serving count, rating, favorite button state and any step photos from one
 * cursor row. onClick handles the favorite and rate buttons. The rate button starts
 * RecipeVoteDialog for a result, and onActivityResult passes the returned rating and vote count to
 * updateRatingUI.
 */
package com.sytatro.bestrecipes;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.sytatro.bestrecipes.dialogs.RecipeVoteDialog;
import com.sytatro.bestrecipes.view.Ingredients;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RecipeInfoActivity extends AbstractActivity implements View.OnClickListener {
    
    /**
     * Id of the shown recipe, or 0 when the launching intent has no recipeId extra; it drives the
     * DB query, favorite updates, the vote dialog and analytics events.
     */
    protected int recipeId;
    
    protected LinearLayout adMobRecipeInfo;

    protected ImageView recipePreviewImg;

    protected TextView recipeTitle;
    
    protected TextView recipeWithStepPfotoText;

    protected TextView description;

    protected TextView recipeAuthor;

    protected TextView servingsNumber;

    protected TextView avgRating;

    protected TextView votesCount;

    protected RatingBar ratingBar;

    protected RatingBar ratingBar2;

    /**
     * Custom view filled from the recipe's Ingredients column; onCreate adds it in code into the
     * recipeInfoIngredients container.
     */
    protected Ingredients ingredients;
    
    /**
     * Request code that onActivityResult matches to recognise the vote dialog's result.
     */
    protected static final int VOTE_DIALOG_ACTIVITY = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.recipeinfo_activity,
            R.string.recipeInfoActivityTitle, "typeScroll", false);

        getGaTracker().trackPageView("/recipeInfoActivity");

        recipeId = getIntent().getIntExtra("recipeId", 0);
        
        GoogleAnalyticsTracker.getInstance().trackEvent(
           "showRecipe", /* Category */
           String.valueOf(recipeId), /* Action */
           "", /* Label */
           1); /* Value */

        
        adMobRecipeInfo = (LinearLayout)findViewById(R.id.adMobRecipeInfo);
        
        recipePreviewImg = (ImageView)findViewById(R.id.recipePreviewImg);
        recipeTitle = (TextView)findViewById(R.id.recipeTitle);
        recipeWithStepPfotoText = (TextView)findViewById(R.id.recipeWithStepPfotoText);
        servingsNumber = (TextView)findViewById(R.id.servingsNumber);
        description = (TextView)findViewById(R.id.description);
        recipeAuthor = (TextView)findViewById(R.id.recipeAuthor);
        avgRating = (TextView)findViewById(R.id.avgRating);
        votesCount = (TextView)findViewById(R.id.votesCount);
        ratingBar = (RatingBar)findViewById(R.id.ratingBar);
        ratingBar2 = (RatingBar)findViewById(R.id.ratingBar2);
        ingredients = new Ingredients(this);
        ((LinearLayout)findViewById(R.id.recipeInfoIngredients)).addView(ingredients);

        
        // When ads are disabled the container is hidden so it takes no space; updateAdUI shows or
        // hides it again if the setting changes later.
        if (!Application.getInstance().adDisabled()) {
            AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
            adMobRecipeInfo.addView(adView);
            AdRequest adRequest = new AdRequest();
            adView.loadAd(adRequest);
        } else {
            adMobRecipeInfo.setVisibility(View.GONE);
        }
        
        final RecipeInfoActivity activity = this;
        // onCreate already runs on the UI thread, and runOnUiThread runs a Runnable at once in
        // that case, so the recipe loads before onCreate goes on to showMobiAd.
        Runnable loadRecipeRunnable = new Runnable() {
            
            @Override
            public void run() {
                // The dialog shown here is dismissed at the end of loadRecipe, whether or not a
                // row was found.
                Application.getInstance().showProgressDialog(activity);

                loadRecipe();
                
                // RateUs Dialog
                Application.getInstance().showRateDialog(activity);
                
            }
        };
        
        runOnUiThread(loadRecipeRunnable);
        
        pageView.showMobiAd();
    }
    
    @Override
    public void updateAdUI(Boolean adDisabled) {
        super.updateAdUI(adDisabled);
        
        if (adDisabled) {
            adMobRecipeInfo.setVisibility(View.GONE);
        } else {
            adMobRecipeInfo.setVisibility(View.VISIBLE);
        }
    }

    protected void loadRecipe() {

        Cursor cr = Application.getInstance().getDB().getRecipeById(String.valueOf(recipeId));
        // With no matching row, every field keeps its layout default; only the cursor is closed
        // and the dialog hidden.
        if (cr.moveToFirst()) {
            int categoryId = cr.getInt(cr.getColumnIndex("CookBookCategory_ID"));
            if (categoryId == RecipeListActivity.INTROSTING_CATEGORY_ID) {  // Раздел intosting
                pageView.setPageTitle(getResources().getString(R.string.recipeInfoIntrostingActivityTitle));
                // Recipes in this category are shown with ingredients, servings and both section
                // headings hidden, leaving title, description, author, photos and rating.
                ingredients.setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.servingNumberLayout)).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.recipeInfoIngredientsLayout)).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.recipeInfoPreparationLayout)).setVisibility(View.GONE);
            } else {
                pageView.setPageTitle(getResources().getString(R.string.recipeInfoActivityTitle));
                ingredients.setVisibility(View.VISIBLE);
                String servingNumber = cr.getString(cr.getColumnIndex("ServingsNumber"));
                
                // The servings row is shown only for a non-empty value that is not "0" after
                // trimming: "4" shows it, while " 0 " and "" hide it.
                if (servingNumber.length() > 0 && !servingNumber.trim().equals("0")) {
                    servingsNumber.setText(servingNumber);
                    ((LinearLayout)findViewById(R.id.servingNumberLayout)).setVisibility(View.VISIBLE);
                } else {
                    ((LinearLayout)findViewById(R.id.servingNumberLayout)).setVisibility(View.GONE);
                }
                ((TextView)findViewById(R.id.recipeInfoIngredientsLayout)).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.recipeInfoPreparationLayout)).setVisibility(View.VISIBLE);
            }
            recipeTitle.setText(cr.getString(cr.getColumnIndex("Title")));
            // Description and author are stored as HTML and rendered as styled text.
            description.setText(Html.fromHtml(cr.getString(cr.getColumnIndex("Description"))));
            recipeAuthor.setText(Html.fromHtml(cr.getString(cr.getColumnIndex("RecipeAuthor"))));
            
            // The author row is hidden when the rendered HTML has no visible text, such as an
            // empty column.
            if (recipeAuthor.getText().length() == 0) {
                ((LinearLayout)findViewById(R.id.recipeInfoRecipeAuthorLayout)).setVisibility(View.GONE);
            }
            
            ingredients.loadIngredients(cr.getString(cr.getColumnIndex("Ingredients")));
            
            // A value above 0 shows the full-photo block; the step images themselves come from the
            // MediaVK JSON further down.
            if (cr.getInt(cr.getColumnIndex("isStepPhoto")) > 0) {
                ((LinearLayout)findViewById(R.id.fullPhotoImage)).setVisibility(View.VISIBLE);
            } else {
                ((LinearLayout)findViewById(R.id.fullPhotoImage)).setVisibility(View.GONE);
            }
            
            updateRatingUI(cr.getFloat(cr.getColumnIndex("Rating")), cr.getInt(cr.getColumnIndex("VotesCount")));

            Button addToFavorite = (Button)findViewById(R.id.addToFavoriteButton);
            // A Favorite_ID above 0 means the recipe is already a favorite; the Boolean tag stores
            // that so onClick can flip it without another query.
            if (cr.getInt(cr.getColumnIndex("Favorite_ID")) > 0) {
                addToFavorite.setText(R.string.buttonRemoveToFavorite);
                addToFavorite.setTag(true);
            } else {
                addToFavorite.setText(R.string.buttonAddToFavorite);
                addToFavorite.setTag(false);
            }
            
            String media = cr.getString(cr.getColumnIndex("MediaVK"));
            // An empty MediaVK column skips the preview image, the step photos and the showAD
            // call.
            if (media.length() > 0) {
                try {
                    JSONObject json = new JSONObject(media);
                    if (json.has("thumb_src")) {
                        ImageLoader.getInstance().displayImage(json.getString("thumb_src"), recipePreviewImg);
                    }
                    
                    LinearLayout photoDescriptionLayout = (LinearLayout)findViewById(R.id.photoDescriptionLayout);
                    if (json.has("photos")) {
                        // The regex scans the raw JSON text, not the parsed object, for every
                        // quoted run of digits, and the order of those matches sets the order
                        // photos are added. For example, text containing
                        // "photos":{"12":{...},"7":{...}} yields "12" and then "7". Quoted numbers
                        // that are not keys of photos fail the has check, while a key quoted twice
                        // adds its photo twice.
                        String pattern = "\"([0-9]+)\"";
                        Pattern r = Pattern.compile(pattern);
                        Matcher m = r.matcher(media);
                        
                        JSONObject photos = json.getJSONObject("photos");
                        // These two LayoutParams objects are shared by every image and caption
                        // added in the loop below.
                        TableLayout.LayoutParams lpIV = new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT);
                        lpIV.setMargins(0, 5, 0, 5);

                        TableLayout.LayoutParams lpTV = new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT);
                        lpTV.setMargins(0, 5, 0, 5);
                        
                        while (m.find()) {
                            if (photos.has(m.group(1))) {
                                JSONObject photo = photos.getJSONObject(m.group(1));

                                // Each photo adds an image and then its caption, so the two
                                // alternate in photoDescriptionLayout; the image itself is loaded
                                // by ImageLoader after both views exist.
                                ImageView img = new ImageView(this);
                                img.setLayoutParams(lpIV);
                                img.setPadding(0, 3, 0, 0);
                                img.setAdjustViewBounds(true);
                                photoDescriptionLayout.addView(img);

                                TextView txt = new TextView(this);
                                // Each photo object needs "text" and "src_big". A missing key
                                // throws, and the catch ends the loop, keeping the photos added so
                                // far and skipping showAD.
                                txt.setText(Html.fromHtml(photo.getString("text")));
                                txt.setLayoutParams(lpTV);
                                photoDescriptionLayout.addView(txt);
                                
                                ImageLoader.getInstance().displayImage(photo.getString("src_big"), img);
                            }
                        }
                    }
                    // Reached only when the media JSON parsed and every matched photo had both
                    // keys.
                    pageView.showAD(this);
                } catch (Exception e) {
                    System.out.print(e.getMessage());
                }
            }
        }
        // The cursor is closed on both the found and the not-found paths.
        cr.close();

        Application.getInstance().hideProgressDialog();
    }
    
    
    @Override
    public void onClick(View clikView) {
        switch (clikView.getId()) {
            case R.id.addToFavoriteButton:
                // The tag holds the favorite state set in loadRecipe: true removes the recipe,
                // false adds it, and each branch flips the label and tag to match.
                if ((Boolean)clikView.getTag()) {
                    Application.getInstance().getDB().removeFromFavorite(recipeId);
                    ((TextView)clikView).setText(R.string.buttonAddToFavorite);
                    clikView.setTag(false);
                    Application.getInstance().showToast(getResources().getString(R.string.recipeInfoRecipeDeletedFromFavorites));
                    
                    GoogleAnalyticsTracker.getInstance().trackEvent(
                       "favorite", /* Category */
                       "delete_" + String.valueOf(recipeId), /* Action */
                       "", /* Label */
                       1); /* Value */
                } else {
                    Application.getInstance().getDB().addToFavorite(recipeId);
                    ((TextView)clikView).setText(R.string.buttonRemoveToFavorite);
                    clikView.setTag(true);
                    Application.getInstance().showToast(getResources().getString(R.string.recipeInfoRecipeAddedToFavorites));
                    
                    GoogleAnalyticsTracker.getInstance().trackEvent(
                       "favorite", /* Category */
                       "add_" + String.valueOf(recipeId), /* Action */
                       "", /* Label */
                       1); /* Value */
                }
            break;
                
            case R.id.rateRecipeButton:
                showRecipeVoteDialog();
                
                GoogleAnalyticsTracker.getInstance().trackEvent(
                   "rateDialog", /* Category */
                   "show_recipeId:" + String.valueOf(recipeId), /* Action */
                   "", /* Label */
                   1); /* Value */
                
                break;
        }
    }

    /**
     * The dialog receives the id under the "CookBook_ID" key, not "recipeId".
     */
    public void showRecipeVoteDialog() {
        Intent intent = new Intent(this, RecipeVoteDialog.class);
        intent.putExtra("CookBook_ID", recipeId);
        
        startActivityForResult(intent, VOTE_DIALOG_ACTIVITY);
    }
    
    protected void updateRatingUI(float rating, int votesCount) {
        this.votesCount.setText(String.valueOf(votesCount));
        // Rounds the average to one decimal: 4.26 becomes 42.6, rounds to 43 and shows as 4.3,
        // while both bars get the unrounded value.
        this.avgRating.setText(String.valueOf(Math.round(rating * 10) / 10.0));
        this.ratingBar.setRating(rating);
        this.ratingBar2.setRating(rating);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes or a cancelled dialog leave the rating as it is; if an extra is
        // missing, its 0 default is shown.
        if (requestCode == VOTE_DIALOG_ACTIVITY && resultCode == RESULT_OK) {
            updateRatingUI(data.getFloatExtra("rating", 0), data.getIntExtra("votesCount", 0));
        }
    }
}
