/*
 * Holds the database file name and schema version used by Adapter's constructor, the table names,
 * and the column names that Adapter builds its SQL from. Recipe, favourite, vote and note rows all
 * use the column name CookBook_ID, which is what lets Adapter join favourites to recipes by that
 * one name. Several other names, such as Title and Date, are shared across tables as well.
 */
package com.sytatro.bestrecipes.db;

public class Constants {
	public static final String 
		DB_NAME = "bestRecipesNative.db";
	/**
	 * Passed with DB_NAME to OpenHelper in Adapter's constructor.
	 */
	public static final int 
		DB_VERSION = 5;
	
	public static final String 
		TABLE_CATEGORIES = "CookBookCategory",
		TABLE_RECIPES = "CookBook",
		TABLE_FAVORITES = "Favorites",
		TABLE_USERVOTES = "CookBookVotes",
		TABLE_SHOPINGCART = "ShopingCart",
		TABLE_NOTES = "RecipeNotes",
		
		TABLE_INGREDIENTS = "CookBookIngredients",
		TABLE_INGREDIENTS_TYPELIST = "CookBookIngredientsTypeList"
		;
	
	/**
	 * setRecipesAsNew writes these IsNew values and getNewRecipes filters on YES; each is spliced
	 * into the SQL as a bare number.
	 */
	public static final int
		RECIPE_ISNEW_NO = 0,
		RECIPE_ISNEW_YES = 1;
	
	/**
	 * Column names grouped by table. The same string can appear under several prefixes, and then
	 * it names that column in each of those tables.
	 */
	public static final String
		//Рецепть-пользователя
		USERVOTES_FIELD_RECIPEID = "CookBook_ID", 
		USERVOTES_FIELD_RATING = "Rating", 
		USERVOTES_FIELD_DATE = "Date", 
		
		//Корзина
		SHOPINGCART_FIELD_ID = "Id",
		SHOPINGCART_FIELD_TITLE = "Title",
		SHOPINGCART_FIELD_INGREDIENTID = "Ingredient_ID",
		SHOPINGCART_FIELD_WEIGHT = "Weight",
		SHOPINGCART_FIELD_PRICE = "Price",
		SHOPINGCART_FIELD_CHECKED = "Checked",
		
		//Избранное
		FAVORITE_FIELD_ID = "CookBook_ID",
		FAVORITE_FIELD_DATE = "Date",
		FAVORITE_FIELD_DELETED = "Deleted",

		NOTE_FIELD_TEXT = "NoteText",
		
		//Категория
		CATEGORY_FIELD_ID = "CookBookCategory_ID",
		CATEGORY_FIELD_TITLE = "Title",
		CATEGORY_FIELD_LANGUAGE_ID = "Language_ID",
		CATEGORY_FIELD_RANK = "Rank",
		CATEGORY_FIELD_PARENT_ID = "ParentCategory_ID",
				
		//Рецепть
		RECIPE_FIELD_ID = "CookBook_ID",
		RECIPE_FIELD_DATE = "Date",
		RECIPE_FIELD_PUBLISHDATE = "PublishDate",
		RECIPE_FIELD_VOTESCOUNT = "VotesCount",
		RECIPE_FIELD_RATING = "Rating",
		RECIPE_FIELD_COMMENTSCOUNT = "CommentsCount",
		RECIPE_FIELD_GROUPID = "Group_ID",
		RECIPE_FIELD_CATEGORYID = "CookBookCategory_ID",
		RECIPE_FIELD_SUBCATEGORYID = "CookBookSubCategory_ID",
		RECIPE_FIELD_TITLE = "Title",
		RECIPE_FIELD_TITLESEARCH = "TitleSearch",
		RECIPE_FIELD_DESCRIPTION = "Description",
		RECIPE_FIELD_TIMECOOKING = "TimeCooking",
		RECIPE_FIELD_TIMEPREPARE = "TimePrepare",
		RECIPE_FIELD_MEDIA = "Media",
		RECIPE_FIELD_MEDIAVK = "MediaVK",
		RECIPE_FIELD_ISSTEPPHOTO = "isStepPhoto",
		RECIPE_FIELD_AUTHOR = "RecipeAuthor",
		RECIPE_FIELD_SERVINGNUMBER = "ServingsNumber",
		RECIPE_FIELD_CATEGORYIDEN = "CookBookENCategory_ID",
		RECIPE_FIELD_SUBCATEGORYIDEN = "CookBookENSubCategory_ID",
		RECIPE_FIELD_TITLEEN = "TitleEN",
		RECIPE_FIELD_ISNEW = "IsNew",
		RECIPE_FIELD_DESCRIPTIONEN = "DescriptionEN",
		RECIPE_FIELD_SERVINGNUMBEREN = "ServingsNumberEN",
		RECIPE_FIELD_AUTHOREN = "RecipeAuthorEN",
		
		RECIPE_FIELD_INGREDIENTS = "Ingredients",			  
		
		//Ингредиент
		INGREDIENT_FIELD_ID = "CookBookIngredients_ID",
		INGREDIENT_FIELD_PARENTID = "Parent_ID",
		INGREDIENT_FIELD_TITLERU = "TitleRU",
		INGREDIENT_FIELD_TITLEEN = "TitleEN",
		INGREDIENT_FIELD_FATS = "Fats",
		INGREDIENT_FIELD_WATER = "Water",
		INGREDIENT_FIELD_PROTEINS = "Proteins",
		INGREDIENT_FIELD_KCAL = "Kcal",
		INGREDIENT_FIELD_CARBOHYDRATES = "Carbohydrates",
		INGREDIENT_FIELD_GRAMM = "Gramm",
		INGREDIENT_FIELD_VISIBLEINSEARCH = "VisibleInSerach",
		
		//Ингредиент тип словарь
		INGREDIENT_TYPELIST_FIELD_ID = "CookBookIngredientsTypeList_ID",
		INGREDIENT_TYPELIST_FIELD_TITLERU = "TitleRU",
		INGREDIENT_TYPELIST_FIELD_TITLEEN = "TitleEN"
		;
}
