/*
 * A vertical layout for a recipe's preparation section: a title that can be hidden, an HTML
 * description, and a run of step photos with captions. setMedia reads "photos" either as a JSON
 * array or as an object keyed by digit strings. For each photo, addPhoto appends an ImageView and
 * a caption and has Universal Image Loader fill the image from a RecipeURI built from recipeId.
 * onDestroy removes the added photo views.
 */
package com.sytatro.bestrecipes.view.RecipeInfo;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.sytatro.bestrecipes2.utils.Utils;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes2.utils.diskcache.RecipeURI;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreparationProcess extends LinearLayout implements View.OnClickListener {


	protected LinearLayout photoDescriptionLayout;
	protected TextView preparationTitle;
	protected TextView description;
	protected LayoutInflater inflater;
	/**
	 * Combined with each photo's "src_big" to build the image URI.
	 */
	protected int recipeId;
	
	public PreparationProcess(Context context, int recipeId) {
		super(context);
		this.recipeId = recipeId;

		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.recipeinfo_preparationprocess, this);
		
		description = (TextView)findViewById(R.id.description);
		photoDescriptionLayout = (LinearLayout)findViewById(R.id.photoDescriptionLayout);
		preparationTitle = (TextView) findViewById(R.id.preparationTitle);		
	}

	public void setShowTitle(Boolean shown){
		if(shown){
			preparationTitle.setVisibility(VISIBLE);
		} else{
			preparationTitle.setVisibility(GONE);
		}
	}


	public void setDescription(String description){
		// A null or empty text hides the view instead of showing an empty block.
		if(description != null && description.length()>0){
			this.description.setText(Html.fromHtml(description));	
			this.description.setVisibility(VISIBLE);
		} else{
			this.description.setVisibility(GONE);
		}

	}
	
	public String getDescription(){
		// Returns the rendered text, not the HTML markup given to setDescription.
		return description.getText().toString();
	}
	
	public void setMedia(JSONObject media){

		try{
			JSONArray photos;
			if(media != null && media.has("photos")){
				// optJSONArray returns null when "photos" is not an array, which sends the object
				// form to the else branch.
				photos = media.optJSONArray("photos");

				if(photos != null){ //value is array				
					for(int i = 0; i<photos.length(); i++){
						JSONObject photo = photos.getJSONObject(i);
						addPhoto(photoDescriptionLayout, photo);
					}
				} else { //value is object
					JSONObject objPhotos =  media.getJSONObject("photos");
                    // In the object form, order comes from scanning media's JSON text for quoted
                    // all-digit strings. Each match that is a key of photos adds that photo, so
                    // photos follow the order their keys appear in the text, and a key string
                    // found twice adds its photo twice.
                    String pattern= "\"([0-9]+)\"";
                    Pattern r = Pattern.compile(pattern);
                    Matcher m = r.matcher(media.toString());

                    while (m.find( )) {
                        if(objPhotos.has(m.group(1))) {
                            JSONObject photo = objPhotos.getJSONObject(m.group(1));
                            addPhoto(photoDescriptionLayout, photo);
                        }
                    }
				}


			}
		} catch (Exception e){
			// An error stops adding photos, and the ones already added stay.
			Log.d("My", e.getMessage());
		}
	}

    protected void addPhoto(LinearLayout photoDescriptionLayout, JSONObject photo ){
        TableLayout.LayoutParams lpIV = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT);
        lpIV.setMargins(0,5,0,5);

        TableLayout.LayoutParams lpTV = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT);
        lpTV.setMargins(0,5,0,5);

        ImageView img = new ImageView(getContext());
        img.setLayoutParams(lpIV);
        img.setPadding(0, 3, 0, 0);
        img.setAdjustViewBounds(true);
        // The 200dp minimum height reserves room while the image is still loading.
        img.setMinimumHeight(Utils.convertDpToPixel(200, getContext()));

        photoDescriptionLayout.addView(img);

        TextView txt = new TextView(getContext());
        // Caption joins "text_ru" and "text"; optString gives "" for a missing key, so either
        // field alone is enough.
        txt.setText(Html.fromHtml(photo.optString("text_ru") + photo.optString("text")));
        txt.setLayoutParams(lpTV);
        photoDescriptionLayout.addView(txt);

        // The image loads asynchronously into img, after the view has already been added.
        ImageLoader.getInstance().displayImage(new RecipeURI(recipeId, photo.optString("src_big")).toString(), img);
    }


	@Override
	public void onClick(View clikView) {
		
		clikView.getId();
		
	}



    public void onDestroy(){
        // Clears the photo and caption views added by setMedia, so the images are no longer held
        // by this layout.
        photoDescriptionLayout.removeAllViews();
        photoDescriptionLayout.destroyDrawingCache();
    }
}
