package com.sytatro.bestrecipes.update;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps update preferences in the SharedPreferences named Updater.SHARED_PREFERENCE_NAME and hands
 * out one lazily created EntityInfo per entity type.
 */
public class UpdateSettings {
	protected RecipeInfo recipeInfo;
	protected CategoryInfo categoryInfo;
	protected IngredientInfo ingredientInfo; 
	protected IngredientTypeInfo ingredientTypeInfo;
	
	public Boolean downloadPhoto = false;
	public Long lastUpdateDate = null;
	public Boolean updateAllDB = false;
	public int appFontSizeDelta = 0;
	
	SharedPreferences sharedSettings;
	
	public UpdateSettings(Context ctx){
		sharedSettings = ctx.getSharedPreferences(Updater.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		loadSettings();
	}
	
	public RecipeInfo getRecipeInfo(){
		// Each info object captures updateAllDB when it is first requested. Later changes to the
		// field do not reach objects already created.
		if (recipeInfo==null){
			recipeInfo = new RecipeInfo(updateAllDB);
		}
		return recipeInfo;
	}
	
	public CategoryInfo getCategoryInfo(){
		if (categoryInfo==null){
			categoryInfo = new CategoryInfo(updateAllDB);
		}
		return categoryInfo;
	}

	public IngredientInfo getIngredientInfo(){
		if (ingredientInfo==null){
			ingredientInfo = new IngredientInfo(updateAllDB);
		}
		return ingredientInfo;
	}
	
	public IngredientTypeInfo getIngredientTypeInfo(){
		if (ingredientTypeInfo==null){
			ingredientTypeInfo = new IngredientTypeInfo(updateAllDB);
		}
		return ingredientTypeInfo;
	}
	

	public void setAppFontSize(int fontSize){
		appFontSizeDelta = fontSize;
		sharedSettings.edit().putInt("appFontSizeDelta", appFontSizeDelta).commit();
	}
	
	/**
	 * updateAllDB is not read here. lastUpdateDate is 0 and downloadPhoto is false when they were
	 * never saved.
	 */
	public void loadSettings(){
		lastUpdateDate = sharedSettings.getLong("lastUpdateDate", 0);
		downloadPhoto = sharedSettings.getBoolean("downloadPhoto", false);
		appFontSizeDelta = sharedSettings.getInt("appFontSizeDelta", 0);
	}
	
	// первое ли это обновление после установки приложения
	public Boolean isFirstUpdate(){
		// Returns true until saveAlreadyUpdated writes false under the same key.
		return sharedSettings.getBoolean("alreadyUpdated_1", true);
	}
	public void saveAlreadyUpdated(){
		SharedPreferences.Editor editor = sharedSettings.edit();
		editor.putBoolean("alreadyUpdated_1", false);
		editor.commit();
	}
	
	public void saveSettings(){
		SharedPreferences.Editor editor = sharedSettings.edit();
		editor.putBoolean("downloadPhoto", downloadPhoto);
		// Stores the current time, not the lastUpdateDate field. The field keeps its old value
		// until loadSettings runs again.
		editor.putLong("lastUpdateDate", System.currentTimeMillis());
		editor.putInt("appFontSizeDelta", appFontSizeDelta);
		editor.commit();
	}

}
