/*
 * Tells the user a recipe is missing. OK goes to the update activity, and Cancel opens the
 * recipe's info page on the site. The recipe id comes from the launching intent under
 * FIELD_RECIPE_ID.
 */
package com.sytatro.bestrecipes.dialogs;

import android.os.Bundle;
import android.view.View;

import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.utils.Dialogs;

public class RecipeNotFoundDialog extends AbstractDialog {

	public final static String FIELD_RECIPE_ID = "recipeId";
	
	protected int recipeId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
				
		dialogTitle.setText(R.string.dialog_RecipeNotFound_Title);
		dialogDescription.setText(R.string.dialog_RecipeNotFound_Description);
		buttonOk.setText(R.string.dialog_RecipeNotFound_buttonUpdate);
		buttonCancel.setText(R.string.dialog_RecipeNotFound_buttonShowRecipeOnSite);
		// Falls back to 0 when the intent has no such extra, and that 0 is then used in the site
		// URL.
		this.recipeId = getIntent().getIntExtra(FIELD_RECIPE_ID, 0);
		
	}	
	
	protected String getRecipeInfoSiteUrl(){
		
		// Puts recipeId into the site's recipe info path with %s, so id 42 produces a path ending
		// in /id/42/.
		return String.format("http://cookbook.example/recipe/info/id/%s/", recipeId);
		
	}
	
	@Override
	public void onClick(View clikView) {
		
		switch (clikView.getId()) {    
			case R.id.buttonOk:
				Dialogs.goToUpdateActivity(this);
			break;
	        case R.id.buttonCancel:            	
				Dialogs.openLink(getRecipeInfoSiteUrl());
			break;
		}
		
		// Closes after either button, once its action has run.
		RecipeNotFoundDialog.this.finish();
	}		
	
}
