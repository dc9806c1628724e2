/*
 * One row in a recipe list: it inflates recipe_item, keeps its title, preview image, ingredients
 * text, rating bar and badges, and fills them through setters. Badges switch between VISIBLE and
 * GONE, so hidden ones take no space. The ingredients text and the "new" badge use the italic font
 * from Application. The recipe id is only stored for callers to read back.
 */
package com.sytatro.bestrecipes.view;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RecipeItem extends LinearLayout implements android.view.View.OnClickListener{
	protected int recipeId;
	protected LayoutInflater inflater = (LayoutInflater)getContext().
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	protected TextView title;
	protected ImageView recipePreviewImg;
	protected TextView recipeIngredients;
	
	protected ImageView fullPhotoImage;
	protected RatingBar ratingBar;
	protected TextView recipeIsNew;
	protected ImageView inFavorites;
	protected TextView recipeCommentsCount;
	
	public RecipeItem(Context context) {
		super(context);
		inflater.inflate(R.layout.recipe_item, this);
		
		this.title = (TextView) findViewById(R.id.recipeTitle);
		this.recipePreviewImg = (ImageView) findViewById(R.id.recipePreviewImg);
		this.recipeIngredients = (TextView) findViewById(R.id.recipeIngredients);
		this.recipeIngredients.setTypeface(Application.getInstance().getFontItalic());
		
		this.fullPhotoImage = (ImageView) findViewById(R.id.fullPhotoImage);
		this.ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		this.recipeIsNew = (TextView) findViewById(R.id.recipeIsNew);
		this.recipeIsNew.setTypeface(Application.getInstance().getFontItalic());
		this.inFavorites = (ImageView) findViewById(R.id.inFavorites);
		this.recipeCommentsCount = (TextView) findViewById(R.id.recipeCommentsCount);
	}

	/** A line above the row. */
	public void showTopDevider(){
		// One-pixel line in the header color, inserted at index 0; setting vertical orientation
		// puts it above the row's content instead of beside it. Each call adds another line.
		View devider = new View(getContext());
		devider.setBackgroundColor(getResources().getColor(R.color.header));
		setOrientation(VERTICAL);
		addView(devider, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
	}

	public void setCommentsCount(int commentsCount){
		// The count is formatted into the string resource, and the view is hidden when it is 0 or
		// less.
		recipeCommentsCount.setText(getResources().getString(R.string.recipeItem_CommentsCount, commentsCount));
		recipeCommentsCount.setVisibility(commentsCount > 0 ? View.VISIBLE : View.GONE);
	}
	
	public void setIsNew(Boolean isNew){
		if(isNew){
			recipeIsNew.setVisibility(View.VISIBLE);
		}else{
			recipeIsNew.setVisibility(View.GONE);
		}
	}
	
	public void setInFavorite(Boolean inFavorite){
		if(inFavorite){
			inFavorites.setVisibility(View.VISIBLE);
		}else{
			inFavorites.setVisibility(View.GONE);
		}
	}
	
	public void setTitle(int title){
		this.title.setText(title);
	}
	
	public void setTitle(String title){
		this.title.setText(title);
	}
	
	public void setIngredients(String ingredients){
		// Renders HTML markup in the ingredients text.
		recipeIngredients.setText(Html.fromHtml(ingredients));
	}
	
	public void setImage(String imageLink){
		// The image loader's singleton loads the image into the preview view, without blocking the
		// caller.
		ImageLoader.getInstance().displayImage(imageLink, recipePreviewImg);
	}

	public void setRecipeId(int recipeId) {
		this.recipeId = recipeId;
	}
	
	public void setIsStepPhoto(String isStepPhoto){
		// Text parsed as an integer: "2" shows the photo badge, "0" hides it, and text that is not
		// a number throws NumberFormatException.
		if(Integer.parseInt(isStepPhoto) > 0){
			this.fullPhotoImage.setVisibility(View.VISIBLE);
		}else{
			this.fullPhotoImage.setVisibility(View.GONE);
		}
	}
	
	public void setIsStepPhoto(Boolean isStepPhoto){
		this.fullPhotoImage.setVisibility(isStepPhoto ? View.VISIBLE : View.GONE);
	}
	
	public void setRating(float rating){
		this.ratingBar.setRating(rating);
	}
	
	public int getRecipeId() {
		return recipeId;
	}

	@Override
	public void onClick(View clikView) {
		clikView.getId();
	}
}
