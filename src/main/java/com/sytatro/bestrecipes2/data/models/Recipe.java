/*
 * Holds one recipe's display data as public fields; the two string constants are cursor column
 * names read when rows are converted into this model.
 */
package com.sytatro.bestrecipes2.data.models;

public class Recipe
{
	/**
	 * Marks a recipe read from rows that have no weight column.
	 */
	static public final int WEIGHT_NONE     = -1;
	static public final String FIELD_RECIPE_FAVORITEID  = "favoriteId";
	static public final String FIELD_RECIPE_WEIGHT      = "weight";

	public int id;
	public String title;
	public String ingredients;
	public String ingredientTitles;
	public String previewImage;
	public float  rating;
    public int commentsCount;
    public Boolean isStepPhoto;
    public Boolean isNew;
    public int  weight;
    public Boolean inFavorites;
    
}
