/*
 * Wraps one SQLite database, opened through OpenHelper with the name and version from Constants,
 * and runs raw SQL for recipes, categories, ingredients, favourites, notes, user votes and the
 * shopping cart. Callers must call open() before any query or update, since those methods all use
 * the db field that open() sets, and close() when done. Recipe list methods build a WHERE clause
 * and pass it to getRAWRecipes, which adds the favourites join, the ordering and the paging.
 * Server data arrives as SQL text: updateRecipes and execServerSQL split it on ";INSERT OR
 * REPLACE" and run each statement, printing and reporting failures instead of throwing them.
 */
package com.sytatro.bestrecipes.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;

import com.sytatro.bestrecipes.Application;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Adapter {	
	/**
	 * Set only by open(); while it is null, every query and update method throws a
	 * NullPointerException.
	 */
	protected SQLiteDatabase db;
	/**
	 * Created once per Adapter; each open() call asks it for a handle again.
	 */
	protected OpenHelper dbHelper;
	
	public Adapter() {
 		// Uses the application-wide context from getContext(), so an Adapter can be built outside
 		// an Activity; no database is opened at this point.
 		dbHelper = new OpenHelper(getContext(), 
 				Constants.DB_NAME, null, Constants.DB_VERSION);		
	}
	
	public Context getContext() {
		return Application.getInstance().getApplicationContext();
	} 
	
	public void close() {
		db.close();		
	}

	public void open() {
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			// Falls back to a readable handle when a writable one cannot be opened; the write
			// methods then depend on what that handle allows.
			db = dbHelper.getReadableDatabase();
		}
	}

	public Cursor getCategories() {
		// Correlated subqueries give each category two counts: countInCategory counts recipes
		// whose category id equals this row's id, and countInSubCategory counts those whose
		// subcategory id does. Rows are sorted by parent id ascending, then by rank from highest
		// to lowest within each parent.
		return db.rawQuery("SELECT *, (select count(*) from " + Constants.TABLE_RECIPES + " as r1 where r1." + Constants.RECIPE_FIELD_CATEGORYID + " = c." + Constants.CATEGORY_FIELD_ID  + ") as countInCategory, "
				+ " (select count(*) from " + Constants.TABLE_RECIPES + " as r2 where r2." + Constants.RECIPE_FIELD_SUBCATEGORYID + " = c." + Constants.CATEGORY_FIELD_ID  + ") as countInSubCategory "
				+ " FROM " + Constants.TABLE_CATEGORIES + " c "
				+ " order by " + Constants.CATEGORY_FIELD_PARENT_ID + " ASC, " + Constants.CATEGORY_FIELD_RANK + " DESC ", null);
	}
	public Cursor getIngredients() {
		return db.rawQuery("SELECT * FROM " + Constants.TABLE_INGREDIENTS + " ingr  ", null);
	}
	
	public Cursor getIngredientTypeList() {
		return db.rawQuery("SELECT * FROM " + Constants.TABLE_INGREDIENTS_TYPELIST + " ingrlist  ", null);
	}
	
	public Cursor getRecipeById(String recipeId) {
		// The LEFT JOIN keeps the recipe when it is not a favourite, and Favorite_ID is then null;
		// a favourite that is marked deleted also gives null, because the join requires Deleted =
		// 0.
		return db.rawQuery("SELECT *, r." + Constants.RECIPE_FIELD_ID + ", f." + Constants.FAVORITE_FIELD_ID + " as Favorite_ID "
								+ " FROM " + Constants.TABLE_RECIPES + " r "
								+ " LEFT JOIN " + Constants.TABLE_FAVORITES + " f "
								+ " on r." + Constants.RECIPE_FIELD_ID + " = f." + Constants.FAVORITE_FIELD_ID + " AND f." + Constants.FAVORITE_FIELD_DELETED + " = 0"
								+ " WHERE r." + Constants.RECIPE_FIELD_ID + " = ?"
								, new String[] { recipeId }
							);
	}
		
	public Cursor getNewRecipes(String categoryId, String subCategoryId, int offset, int limit, String orderField, String orderType) {
		// For categoryId "5" and subCategoryId "0" the clause becomes IsNew = 1 AND
		// CookBookCategory_ID = 5.
		String where = Constants.RECIPE_FIELD_ISNEW + " = " + Constants.RECIPE_ISNEW_YES;
		// The ids are parsed only for this test: 0 or below means no filter, and a non-numeric
		// string throws NumberFormatException.
		if (Integer.parseInt(categoryId) > 0) {
			where += " AND "+Constants.RECIPE_FIELD_CATEGORYID+" = "+categoryId;
		}
		if (Integer.parseInt(subCategoryId) > 0) {
			where += " AND "+Constants.RECIPE_FIELD_SUBCATEGORYID+" = "+subCategoryId;
		}
		return getRAWRecipes(where, offset, limit, orderField, orderType);
	}	
	
	public Cursor getRecipes(String categoryId, String subCategoryId, int offset, int limit, String orderField, String orderType) {
		// Starting with 1 = 1 lets each filter be appended with " AND " without checking whether
		// it is the first; with both ids 0 every recipe matches.
		String where = "1 = 1";
		if (Integer.parseInt(categoryId) > 0) {
			where += " AND "+Constants.RECIPE_FIELD_CATEGORYID+" = "+categoryId;
		}
		if (Integer.parseInt(subCategoryId) > 0) {
			where += " AND "+Constants.RECIPE_FIELD_SUBCATEGORYID+" = "+subCategoryId;
		}
		return getRAWRecipes(where, offset, limit, orderField, orderType);
	}	
	
	public Cursor getRecipes(String searchText, int offset, int limit, String orderField, String orderType) {
		// Splits on single spaces and ORs the words, so a recipe matches when any word appears in
		// Title as typed or in TitleSearch in lower case; "soup beet" gives four LIKE terms. Runs
		// of spaces produce empty words, whose '%%' pattern matches any non-null title.
		String[] searchTextSplited = searchText.split(" ");
		String where = "";
		for (int i = 0; i < searchTextSplited.length; i ++) {
			if (where.length() > 0) {
				where += " OR ";
			}
			//кавычки в словах экранируются удвоением
			where += " "+Constants.RECIPE_FIELD_TITLE+" like '%"+searchTextSplited[i].replace("'", "''")+"%' ";
			
			where += " OR "+Constants.RECIPE_FIELD_TITLESEARCH+" like '%"+searchTextSplited[i].replace("'", "''").toLowerCase()+"%' ";
		}
		return getRAWRecipes(where, offset, limit, orderField, orderType);
	}	
	
	/** Recipes that hold every ingredient of the list. */
	public Cursor getRecipes(ArrayList<Integer> ingredientIds, int offset, int limit, String orderField, String orderType) {
		// Each id adds an ANDed, bound LIKE on the Ingredients text. For ids 3 and 12 a recipe
		// must contain both "id":3, and "id":12, and the trailing comma stops 3 from matching
		// "id":31. An empty list leaves only 1 = 1, which matches every recipe.
		String where = "1 = 1";
		String[] args = new String[ingredientIds.size()];
		for (int i = 0; i < args.length; i++) {
			where += " AND r." + Constants.RECIPE_FIELD_INGREDIENTS + " LIKE ?";
			args[i] = "%\"id\":" + ingredientIds.get(i) + ",%";
		}
		return getRAWRecipes(where, args, offset, limit, orderField, orderType);
	}

	public Cursor getRAWRecipes(String where, int offset, int limit, String orderField, String orderType) {
		// Runs with no bind arguments, so the WHERE text must already hold its values literally.
		return getRAWRecipes(where, null, offset, limit, orderField, orderType);
	}

	public Cursor getRAWRecipes(String where, String[] whereArgs, int offset, int limit, String orderField, String orderType) {
		String limitStr = "";
		// A limit of 0 or less adds no LIMIT clause, and offset is then ignored; otherwise
		// SQLite's "LIMIT offset, count" form with offset 20 and limit 10 returns rows 21 to 30.
		if (limit > 0) {
			limitStr = "  LIMIT "+String.valueOf(offset) + ", " + String.valueOf(limit);
		}

		// The _id alias supplies the column that Android's CursorAdapter needs, filled here with
		// PublishDate. favoriteId is null for recipes that are not favourites. orderField gets the
		// r. prefix, so it must name a recipes column.
		return db.rawQuery("SELECT "
				+" r." +Constants.RECIPE_FIELD_PUBLISHDATE+" as _id, "
				+" f." +Constants.FAVORITE_FIELD_ID+" as favoriteId, "
				+" r." +Constants.RECIPE_FIELD_ID+", "
				+" r." +Constants.RECIPE_FIELD_TITLE+", "
				+" r." +Constants.RECIPE_FIELD_ISSTEPPHOTO+", "
				+" r." +Constants.RECIPE_FIELD_RATING+", "
				+" r." +Constants.RECIPE_FIELD_ISNEW+", "
				+" r." +Constants.RECIPE_FIELD_MEDIAVK+", "
				+" r." +Constants.RECIPE_FIELD_MEDIA+", "
				+" r." +Constants.RECIPE_FIELD_INGREDIENTS+", "
				+" r." +Constants.RECIPE_FIELD_COMMENTSCOUNT+" "
				
				+" FROM " + Constants.TABLE_RECIPES + " r "
				
				+" LEFT JOIN " + Constants.TABLE_FAVORITES + " f " 
				+"  on f." + Constants.FAVORITE_FIELD_ID+ " = r." + Constants.RECIPE_FIELD_ID + " AND f." + Constants.FAVORITE_FIELD_DELETED + " = 0"
				+" WHERE "+where
				+"  ORDER BY r."+orderField+" "+orderType+limitStr
				, whereArgs);
	}	

	public int getRecipesCount() {
		Cursor cr = db.rawQuery("SELECT count(*) as c FROM " + Constants.TABLE_RECIPES, null);
		// Returns 0 when the cursor has no row it can move to.
		if ((cr.getCount() == 0) || (!cr.moveToFirst())) {
			System.out.print("Empty SQL RecipeCount result");
			return 0;
		}
		// The column is read through the alias c given in the query.
		return cr.getInt(cr.getColumnIndex("c"));
	}	
	
	
	public int getMaxRecipeId() {
		// Returns the largest recipe id, or 0 when the cursor has no row.
		Cursor cr = db.rawQuery("SELECT max("+Constants.RECIPE_FIELD_ID+") as maxid FROM " + Constants.TABLE_RECIPES, null);
		if ((cr.getCount() == 0) || (!cr.moveToFirst())) {
			System.out.print("Empty SQL getMaxRecipeId result");
			return 0;
		} else {
			return cr.getInt(cr.getColumnIndex("maxid"));
		}
	}	
	
	public String getMaxPublishDate() {
		// Returns the newest PublishDate as stored text, or "" when the cursor has no row;
		// setRecipesAsNew cuts this text at its first space.
		Cursor cr = db.rawQuery("SELECT max("+Constants.RECIPE_FIELD_PUBLISHDATE+") as maxpublishdate FROM " + Constants.TABLE_RECIPES, null);
		if ((cr.getCount() == 0) || (!cr.moveToFirst())) {
			System.out.print("Empty SQL getMaxPublishDate result");
			return "";
		} else {
			return cr.getString(cr.getColumnIndex("maxpublishdate"));
		}
	}
	
	public void setRecipesAsNew(String maxpublishdate) {
		if (maxpublishdate != null) {
			// Keeps only the text before the first space, the day part of a "yyyy-MM-dd HH:mm:ss"
			// value. A value with no space makes indexOf return -1, and substring then throws
			// StringIndexOutOfBoundsException. A null argument skips both updates.
			String pDate = maxpublishdate.substring(0, maxpublishdate.indexOf(" "));
			
			//Снимаем метку у всех "Новых", на всякий случай :)
			db.execSQL("UPDATE " + Constants.TABLE_RECIPES 
					+  " SET " + Constants.RECIPE_FIELD_ISNEW + " = " + Constants.RECIPE_ISNEW_NO);
	
			//Установка новых новых рецептов
			if (pDate.length() > 0) {		
				// Runs after every flag has been cleared, so only recipes whose PublishDate text
				// sorts at or after that day end up new. Text comparison orders zero-padded
				// year-month-day values by date. An empty day part leaves every recipe cleared.
				db.execSQL("UPDATE " + Constants.TABLE_RECIPES 
					+  " SET " + Constants.RECIPE_FIELD_ISNEW + " = " + Constants.RECIPE_ISNEW_YES
					+  " WHERE " + Constants.RECIPE_FIELD_PUBLISHDATE + " >= '" + pDate + "' ");
			}
		}
	}
	
	/**
	 * Replaces empty-string VotesCount and Rating values with 0, so later reads of those columns
	 * get a number.
	 */
	public void prepareRecipesForUse() {
		//Обработка пустых значений оценки
		db.execSQL("UPDATE " + Constants.TABLE_RECIPES 
				+  " SET " + Constants.RECIPE_FIELD_VOTESCOUNT + " = 0"
				+  " where " + Constants.RECIPE_FIELD_VOTESCOUNT + " = ''");
		
		//Обработка пустых значений оценки
		db.execSQL("UPDATE " + Constants.TABLE_RECIPES 
				+  " SET " + Constants.RECIPE_FIELD_RATING + " = 0"
				+  " where " + Constants.RECIPE_FIELD_RATING + " = ''");		
	}
	
	public void addToFavorite(int cookBookId) {
		// Each row stores the recipe id, the time in seconds and Deleted = 0. If the id hits an
		// existing unique key, the old row is replaced, which also clears a pending delete mark.
		db.execSQL("INSERT OR REPLACE INTO " + Constants.TABLE_FAVORITES
					+  " (" + Constants.FAVORITE_FIELD_ID + ", " + Constants.FAVORITE_FIELD_DATE + ", " + Constants.FAVORITE_FIELD_DELETED + ") VALUES (?, ?, 0) ",
					new Object[] { cookBookId, System.currentTimeMillis() / 1000 });
	}

	/** Marks the favourite for deletion: the lists leave it out until removeDeletedFromFavorite deletes it. */
	public void markForDeleteInFavorite(int cookBookId) {
		db.execSQL("UPDATE " + Constants.TABLE_FAVORITES + " SET " + Constants.FAVORITE_FIELD_DELETED + " = 1 WHERE " + Constants.FAVORITE_FIELD_ID + " = ?",
					new Object[] { cookBookId });
	}

	public void removeDeletedFromFavorite() {
		// Deletes every row that markForDeleteInFavorite flagged.
		db.execSQL("DELETE FROM " + Constants.TABLE_FAVORITES + " WHERE " + Constants.FAVORITE_FIELD_DELETED + " = 1");
	}

	public Cursor getFavoritesTable() {
		// Returns only favourites that are not marked deleted: each id with the time in seconds it
		// was added.
		return db.rawQuery("SELECT " + Constants.FAVORITE_FIELD_ID + ", " + Constants.FAVORITE_FIELD_DATE + " FROM " + Constants.TABLE_FAVORITES
				+ " WHERE " + Constants.FAVORITE_FIELD_DELETED + " = 0", null);
	}

	/** The categories that hold favourites, with their favourite count c. */
	public Cursor getFavoriteCategories() {
		// The inner joins drop favourites whose recipe or category row is missing, so each count c
		// covers only favourites that resolve to both.
		return db.rawQuery("SELECT r." + Constants.RECIPE_FIELD_CATEGORYID + ", c." + Constants.CATEGORY_FIELD_TITLE + ", count(*) as c"
				+ " FROM " + Constants.TABLE_FAVORITES + " f"
				+ " JOIN " + Constants.TABLE_RECIPES + " r on f." + Constants.FAVORITE_FIELD_ID + " = r." + Constants.RECIPE_FIELD_ID
				+ " JOIN " + Constants.TABLE_CATEGORIES + " c on r." + Constants.RECIPE_FIELD_CATEGORYID + " = c." + Constants.CATEGORY_FIELD_ID
				+ " WHERE f." + Constants.FAVORITE_FIELD_DELETED + " = 0"
				+ " GROUP BY r." + Constants.RECIPE_FIELD_CATEGORYID + " ORDER BY r." + Constants.RECIPE_FIELD_CATEGORYID + " ASC", null);
	}

	/** The favourites of one category, or of all with 0. */
	public Cursor getFavorites(int categoryId) {
		// The category id is bound twice: CAST(? AS INTEGER) = 0 switches the filter off for 0,
		// and otherwise the second ? must match the recipe's category. For 4 only recipes of
		// category 4 remain.
		return db.rawQuery("SELECT "
				+" r." +Constants.RECIPE_FIELD_PUBLISHDATE+" as _id, "
				+" f." +Constants.FAVORITE_FIELD_ID+" as favoriteId, "
				+" r.*, "
				+" c." +Constants.CATEGORY_FIELD_TITLE+" as categoryTitle "
				+" FROM " + Constants.TABLE_FAVORITES + " f "
				+" JOIN " + Constants.TABLE_RECIPES + " r on f." + Constants.FAVORITE_FIELD_ID + " = r." + Constants.RECIPE_FIELD_ID
				+" JOIN " + Constants.TABLE_CATEGORIES + " c on r." + Constants.RECIPE_FIELD_CATEGORYID + " = c." + Constants.CATEGORY_FIELD_ID
				+" WHERE f." + Constants.FAVORITE_FIELD_DELETED + " = 0 AND (CAST(? AS INTEGER) = 0 OR r." + Constants.RECIPE_FIELD_CATEGORYID + " = ?)"
				+" ORDER BY r."+Constants.RECIPE_FIELD_CATEGORYID+" ASC ",
				new String[] { String.valueOf(categoryId), String.valueOf(categoryId) });
	}

	/** The recipes of the id list, with the columns of the recipe lists. */
	public Cursor getRecipeById(List<Integer> recipeIds) {
		// Builds one placeholder per id: for [7, 9] the clause is r.CookBook_ID IN (?, ?) with
		// args "7" and "9". An empty list gives IN (), which SQLite accepts and which matches
		// nothing. A limit of 0 turns paging off.
		String where = "r." + Constants.RECIPE_FIELD_ID + " IN (";
		String[] args = new String[recipeIds.size()];
		for (int i = 0; i < args.length; i++) {
			where += (i > 0 ? ", ?" : "?");
			args[i] = String.valueOf(recipeIds.get(i));
		}
		return getRAWRecipes(where + ")", args, 0, 0, Constants.RECIPE_FIELD_ID, "ASC");
	}

	public void updateRecipeCommentsCount(int recipeId, int count) {
		// Both values are bound as parameters; a recipe id with no row changes nothing.
		db.execSQL("UPDATE " + Constants.TABLE_RECIPES + " SET " + Constants.RECIPE_FIELD_COMMENTSCOUNT + " = ? WHERE " + Constants.RECIPE_FIELD_ID + " = ?",
					new Object[] { count, recipeId });
	}

	public Cursor getRecipeNoteById(int recipeId) {
		// Notes are keyed by the same CookBook_ID column name as recipes.
		return db.rawQuery("SELECT * FROM " + Constants.TABLE_NOTES + " WHERE " + Constants.RECIPE_FIELD_ID + " = ?", new String[] { String.valueOf(recipeId) });
	}

	public void addNote(int recipeId, String noteText) {
		// If the recipe id is a unique key in the notes table, adding a second note replaces the
		// first.
		db.execSQL("INSERT OR REPLACE INTO " + Constants.TABLE_NOTES + " (" + Constants.RECIPE_FIELD_ID + ", " + Constants.NOTE_FIELD_TEXT + ") VALUES (?, ?)",
					new Object[] { recipeId, noteText });
	}

	public void deleteNote(int recipeId) {
		db.execSQL("DELETE FROM " + Constants.TABLE_NOTES + " WHERE " + Constants.RECIPE_FIELD_ID + " = ?", new Object[] { recipeId });
	}
	
	public void removeFromFavorite(int cookBookId) {
		// Deletes the row at once, unlike markForDeleteInFavorite, which only flags it.
		db.execSQL("DELETE from " + Constants.TABLE_FAVORITES
					+  " WHERE " + Constants.FAVORITE_FIELD_ID + " = " + String.valueOf(cookBookId));
	}

	public Cursor getFavorites() {
		// Uses the same joins and filter as getFavorites(0), but with a fixed column list instead
		// of r.*.
		return db.rawQuery("SELECT "
							 	+" r." +Constants.RECIPE_FIELD_PUBLISHDATE+" as _id, "
								+" f." +Constants.FAVORITE_FIELD_ID+" as favoriteId, "
								+" r." +Constants.RECIPE_FIELD_ID+", "
								+" r." +Constants.RECIPE_FIELD_TITLE+", "
								+" r." +Constants.RECIPE_FIELD_ISSTEPPHOTO+", "
								+" r." +Constants.RECIPE_FIELD_RATING+", "
								+" r." +Constants.RECIPE_FIELD_ISNEW+", "
								+" r." +Constants.RECIPE_FIELD_MEDIAVK+", "
								+" r." +Constants.RECIPE_FIELD_INGREDIENTS+", "
								
								+" r." +Constants.RECIPE_FIELD_CATEGORYID+", "
								+" c." +Constants.CATEGORY_FIELD_TITLE+" as categoryTitle "
								+" FROM " + Constants.TABLE_FAVORITES + " f "
								+" JOIN " + Constants.TABLE_RECIPES + " r "
								+" on f." + Constants.FAVORITE_FIELD_ID + " = r." + Constants.RECIPE_FIELD_ID
								+" JOIN " + Constants.TABLE_CATEGORIES + " c "
								+" on r." + Constants.RECIPE_FIELD_CATEGORYID + " = c." + Constants.CATEGORY_FIELD_ID
								+" WHERE f." + Constants.FAVORITE_FIELD_DELETED + " = 0"
								+" ORDER BY r."+Constants.RECIPE_FIELD_CATEGORYID+" ASC "
				, null);
	}	
	
	public void addUserVote(int recipeId, int rating) {
		long curTime = System.currentTimeMillis();
		// The date is formatted in the device's default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String curStringDate = dateFormat.format(curTime);
		// If the recipe id is a unique key in the votes table, a second vote replaces the first.
		db.execSQL("INSERT OR REPLACE INTO " + Constants.TABLE_USERVOTES
				+  " (" 
				+Constants.USERVOTES_FIELD_RECIPEID + ", " 
				+Constants.USERVOTES_FIELD_RATING + ", " 
				+Constants.USERVOTES_FIELD_DATE
				+")  VALUES ("  + String.valueOf(recipeId) + "," + String.valueOf(rating) + ",'"  + curStringDate + "') ");
	}

	public void updateRecipeRating(int recipeId, double newRecipeRating, int votesCount) {
		// Rounds the rating to one decimal: 4.26 becomes Math.round(42.6) = 43, then 43 / 10.0 =
		// 4.3. VotesCount is written as a quoted string.
		db.execSQL("UPDATE " + Constants.TABLE_RECIPES 
				+  " SET " + Constants.RECIPE_FIELD_RATING + " = " + String.valueOf(Math.round(newRecipeRating*10)/10.0)
				+  ","+Constants.RECIPE_FIELD_VOTESCOUNT  + " = '" + String.valueOf(votesCount) + "'"
				+  " WHERE " + Constants.RECIPE_FIELD_ID + " = " + String.valueOf(recipeId));
	}
	
	public Cursor getUserVote (int recipeId) {
		return db.rawQuery("SELECT * FROM " + Constants.TABLE_USERVOTES
								+" WHERE "+Constants.USERVOTES_FIELD_RECIPEID+" = " + recipeId
								, null);
	}	
	
	public Cursor getShopingCart() {
		// Rows are sorted by their Checked value, lowest first.
		return db.rawQuery("SELECT * FROM " + Constants.TABLE_SHOPINGCART + " sh "
								+  "  ORDER BY sh."+Constants.SHOPINGCART_FIELD_CHECKED + " ASC "
								, null);
	}
	
	public void clearShopingCart() {
		db.execSQL("DELETE FROM " + Constants.TABLE_SHOPINGCART);
	}
	
	public Cursor getShopingCartIngredientById(String cartId) {
		return db.rawQuery("SELECT * FROM " + Constants.TABLE_SHOPINGCART
								+  " WHERE " + Constants.SHOPINGCART_FIELD_ID + " = ?", new String[] { cartId });
	}
		
	public Cursor getShopingCartIngredientByIngredientId(String ingredientId) {
		return db.rawQuery("SELECT * FROM " + Constants.TABLE_SHOPINGCART
								+  " WHERE " + Constants.SHOPINGCART_FIELD_INGREDIENTID + " = ?", new String[] { ingredientId });
	}
	
	public void addIngredientToCart(String title, String weight, String price, String checked) {
		// Items added by hand get ingredient id 0.
		addIngredientToCart(0, title, weight, price, checked);
	}
	
	public void addIngredientToCart(int ingredientId, String title, String weight, String price, String checked) {
		// The ingredient id is written into the SQL text, and the other four values are bound in
		// the order of the column list.
		db.execSQL("INSERT OR REPLACE INTO " + Constants.TABLE_SHOPINGCART
				+  " (" 
				+Constants.SHOPINGCART_FIELD_INGREDIENTID + ", " 
				+Constants.SHOPINGCART_FIELD_TITLE + ", " 
				+Constants.SHOPINGCART_FIELD_WEIGHT + ", " 
				+Constants.SHOPINGCART_FIELD_PRICE + ", " 
				+Constants.SHOPINGCART_FIELD_CHECKED
				+")  VALUES ("  + String.valueOf(ingredientId) + ",?,?,?,?) ",
				new Object[] { title, weight, price, checked });
	}
	
	public void updateShopingCart(int cartIngredientId, String title, String weight, String price, String checked) {
		// Bound values follow the SET order: checked, price, title, weight.
		db.execSQL("UPDATE " + Constants.TABLE_SHOPINGCART 
				+  " SET "+Constants.SHOPINGCART_FIELD_CHECKED+" = ?, "
				+  "  "+Constants.SHOPINGCART_FIELD_PRICE + " = ?, "
				+  "  "+Constants.SHOPINGCART_FIELD_TITLE + " = ?, "
				+  "  "+Constants.SHOPINGCART_FIELD_WEIGHT + " = ? "
				+  " WHERE " + Constants.SHOPINGCART_FIELD_ID + " = " + String.valueOf(cartIngredientId) +" ",
				new Object[] { checked, price, title, weight });			
	}	
	
	public void updateShopingCartChecked(int cartIngredientId, String checked) {
		updateShopingCartField(cartIngredientId, Constants.SHOPINGCART_FIELD_CHECKED, checked);
	}		
	public void updateShopingCartPrice(int cartIngredientId, String newPrice) {
		updateShopingCartField(cartIngredientId, Constants.SHOPINGCART_FIELD_PRICE, newPrice);
	}	
	public void updateShopingCartWeight(int cartIngredientId, String newWeight) {
		updateShopingCartField(cartIngredientId, Constants.SHOPINGCART_FIELD_WEIGHT, newWeight);
	}	
	
	public void updateShopingCartField(int cartIngredientId, String fieldName, String value) {
		// fieldName is spliced into the SQL, so it must be a cart column name; the three wrappers
		// above pass Constants values.
		db.execSQL("UPDATE " + Constants.TABLE_SHOPINGCART 
				+  " SET "+fieldName+" = ? "
				+  " WHERE " + Constants.SHOPINGCART_FIELD_ID + " = " + String.valueOf(cartIngredientId),
				new Object[] { value });			
	}	

	public void deleteShopingCartById(int cartIngredientId) {
		db.execSQL("DELETE FROM " + Constants.TABLE_SHOPINGCART						   
				+  " WHERE " + Constants.SHOPINGCART_FIELD_ID + " = " + String.valueOf(cartIngredientId));					
	}
	
	public void clearCategories() {
		// Called by updateCategories before it reloads the table.
		db.execSQL("delete from "+Constants.TABLE_CATEGORIES);
	}
	
	public void clearIngredients() {
		db.execSQL("delete from "+Constants.TABLE_INGREDIENTS);
	}
	
	public void clearIngredientsTypeList() {
		db.execSQL("delete from "+Constants.TABLE_INGREDIENTS_TYPELIST);
	}
	
	public void clearRecipes() {
		db.execSQL("delete from "+Constants.TABLE_RECIPES);
	}
	
	public void updateCategories(String categories) {
		// Empty input returns before anything is cleared, so the old rows stay. Otherwise the
		// table is emptied and the whole string runs through a single execSQL. An exception is
		// printed and not rethrown, and the table stays cleared.
		if (categories.length() == 0) 
		return;
		try {
			clearCategories();
			db.execSQL(categories);
		} catch (Exception e) {
			System.out.print(e.getMessage());
		}
	}
	
	public void updateIngredients(String ingredients) {
		// Same as updateCategories, but it empties both the ingredient table and the type-list
		// table before running the single execSQL.
		if (ingredients.length() == 0) 
		return;
		try {
			clearIngredients();
			clearIngredientsTypeList();
			db.execSQL(ingredients);
		} catch (Exception e) {
			System.out.print(e.getMessage());
		}
	}	
	
	public void updateRecipes(String recipes) {
		if (recipes.length() == 0) 
		return;
		try {
			int startPosition = 0, endPosition = 0;
			String sqlRow = "";
			do {
				// Each piece runs up to the semicolon before the next ";INSERT OR REPLACE". For
				// "A;INSERT OR REPLACE B" the pieces are "A" and "INSERT OR REPLACE B". If no
				// delimiter is left, the piece runs to the end of the string.
				endPosition = recipes.indexOf(";INSERT OR REPLACE", startPosition);
				if (endPosition < 0) endPosition = recipes.length(); //последний запрос идёт без разделителя после себя
                sqlRow = recipes.substring(startPosition, endPosition);
                
                // The first statement that throws stops all the remaining pieces.
                db.execSQL(sqlRow);
                
				// Skips only the semicolon, so the next piece starts with INSERT OR REPLACE; after
				// the last piece the start passes the string length and the loop ends.
				startPosition = endPosition + 1;
			} while (startPosition < recipes.length());
			
		} catch (Exception e) {
			// Reports the failure to the analytics tracker as an error event before printing it.
			GoogleAnalyticsTracker.getInstance().trackEvent("error", "updateRecipes", e.getMessage(), 1);
			System.out.print(e.getMessage());
		}
		
	}
	
	protected void execServerSQLRaw(String sql) {
		try {
			// Catches a failure per statement, so execServerSQL goes on with the next statement.
			db.execSQL(sql);
		} catch (Exception e) {
			GoogleAnalyticsTracker.getInstance().trackEvent("error", "execServerSQLRaw", e.getMessage(), 1);
			System.out.print(e.getMessage());
		}
		
	}
	
	public void execServerSQL(String sql) {
		if (sql.length() == 0) 
		return;
		Integer.parseInt(Build.VERSION.RELEASE.substring(0, 1));
		
		int startPosition = 0, endPosition = 0;
		String sqlRow = "";
		try {
			// Splits the text the same way as updateRecipes, but each piece runs through
			// execServerSQLRaw, so one failing statement does not stop the others.
			while (sql.indexOf(";INSERT OR REPLACE", startPosition) >= 0) {
				endPosition = sql.indexOf(";INSERT OR REPLACE", startPosition);
	            sqlRow = sql.substring(startPosition, endPosition);
	            execServerSQLRaw(sqlRow);
	            
				startPosition = endPosition + 1;
			}
			//последний запрос идёт без разделителя после себя
			if ((sql.length() - startPosition) > 10) {
				sqlRow = sql.substring(startPosition);
				execServerSQLRaw(sqlRow);
			}		
		} catch (Exception e) {
			GoogleAnalyticsTracker.getInstance().trackEvent("error", "execServerSQL", e.getMessage(), 1);
			System.out.print(e.getMessage());
		}
		
	}
	
	
	public void updateRecipeVotes(JSONArray newVotes) {
		// A null or empty array returns at once.
		if (newVotes == null || newVotes.length() <= 0) {
			return;
		}
		
		for (int i = 0; i < newVotes.length(); i++) {
			try {
			     // Each element needs CookBook_ID, avgrating and c (the vote count). An element
			     // missing any of them is reported and skipped, and the remaining elements are
			     // still applied.
			     JSONObject json = newVotes.getJSONObject(i);
			     updateRecipeRating(json.getInt(Constants.RECIPE_FIELD_ID), 
			    		 			json.getDouble("avgrating"), 	
			    		 			json.getInt("c"));
			} catch (Exception e) {
				GoogleAnalyticsTracker.getInstance().trackEvent("error", "updateRecipeVotes", e.getMessage(), 1);
				System.out.print(e.getMessage());
			}
		}
	}
}
