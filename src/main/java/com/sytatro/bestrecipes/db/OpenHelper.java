/*
 * Creates and migrates the app's SQLite schema: recipes, categories, ingredients, ingredient
 * types, favourites, the user's own votes, a shopping cart and recipe notes. SQLiteOpenHelper
 * calls onCreate for a new database, and calls onUpgrade when the stored version is lower than the
 * one given to the constructor. The notes statement is a shared constant, so both paths build the
 * same table.
 */
package com.sytatro.bestrecipes.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

public class OpenHelper extends SQLiteOpenHelper {

	/**
	 * Passes the name, cursor factory and schema version straight to SQLiteOpenHelper. The version
	 * number decides whether onUpgrade runs and which oldVersion it sees.
	 */
	public OpenHelper(Context context, String name, CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Every statement uses IF NOT EXISTS, so running them against a database that already
		// holds some of these tables skips those tables and creates only the rest.
		String CategoryTableSQL = "CREATE TABLE IF NOT EXISTS CookBookCategory ("
				+ "CookBookCategory_ID INTEGER PRIMARY KEY, "
				+ "Title TEXT, "
				+ "Rank INTEGER, "
				+ "ParentCategory_ID INTEGER, "
				+ "Language_ID INTEGER"
				+ ")";

		String IngredientsTableSQL = "CREATE TABLE IF NOT EXISTS CookBookIngredients("
				+ "CookBookIngredients_ID INTEGER PRIMARY KEY, "
				+ "TitleRU TEXT, "
				+ "TitleEN TEXT, "
				+ "Gramm INTEGER,  "
				+ "Proteins NUMERIC, "
				+ "Fats NUMERIC, "
				+ "Carbohydrates NUMERIC, "
				+ "Kcal NUMERIC,  "
				+ "Water NUMERIC, "
				+ "Parent_ID INTEGER, "
				+ "VisibleInSerach INTEGER"
				+ ")";

		// CookBook is the main recipe table. Its CommentsCount default of 0 matches the default
		// the version-5 upgrade adds, so new and upgraded databases start comment counts the same
		// way.
		String RecipesTableSQL = "CREATE TABLE IF NOT EXISTS CookBook("
				+ "CookBook_ID INTEGER PRIMARY KEY, "
				+ "Date NUMERIC, "
				+ "Title TEXT, "
				+ "TitleSearch TEXT, "
				+ "Description TEXT, "
				+ "Media TEXT, "
				+ "MediaVK TEXT, "
				+ " Group_ID INTEGER, "
				+ "CookBookCategory_ID INTEGER, "
				+ "PublishDate NUMERIC, "
				+ "isStepPhoto INTEGER,  "
				+ "CookBookSubCategory_ID INTEGER, "
				+ "CookBookENCategory_ID INTEGER, "
				+ "CookBookENSubCategory_ID INTEGER,  "
				+ "TitleEN TEXT, "
				+ "DescriptionEN TEXT, "
				+ "Ingredients TEXT, "
				+ "ServingsNumber TEXT, "
				+ " RecipeAuthor TEXT, "
				+ "TimePrepare INTEGER, "
				+ "TimeCooking INTEGER, "
				+ "ServingsNumberEN TEXT,  "
				+ "RecipeAuthorEN TEXT, "
				+ "Rating NUMERIC, "
				+ "VotesCount INTEGER, "
				+ "IsNew INTEGER, "
				+ "CommentsCount INTEGER DEFAULT 0" + ")";

		String IngredientsTypeListTableSQL = "CREATE TABLE IF NOT EXISTS CookBookIngredientsTypeList("
				+ "CookBookIngredientsTypeList_ID INTEGER PRIMARY KEY, "
				+ "TitleRU TEXT, " + "TitleEN TEXT" + ")";

		// Favorites is keyed on the recipe id, so each recipe can appear once. Deleted is 0 for
		// rows inserted without it.
		String FavoriteTableSQL = "CREATE TABLE IF NOT EXISTS Favorites("
				+ "CookBook_ID INTEGER PRIMARY KEY, "
				+ "Date INTEGER, "
				+ "Deleted INTEGER DEFAULT 0" + ")";

		String UserVotesTableSQL = "CREATE TABLE IF NOT EXISTS CookBookVotes("
				+ "CookBook_ID INTEGER PRIMARY KEY, " + "Date NUMERIC, "
				+ "Rating INTEGER" + ")";

		String ChopingCartTableSQL = "CREATE TABLE IF NOT EXISTS ShopingCart("
				+ "Id INTEGER PRIMARY KEY, " + "Ingredient_ID NUMERIC, "
				+ "Title TEXT, " + "Weight TEXT, " + "Price NUMERIC, "
				+ "Checked INTEGER" + ")";

		// No table declares a foreign key, so SQLite does not depend on the order of these
		// statements.
		db.execSQL(CategoryTableSQL);
		db.execSQL(IngredientsTableSQL);
		db.execSQL(RecipesTableSQL);
		db.execSQL(IngredientsTypeListTableSQL);
		db.execSQL(FavoriteTableSQL);
		db.execSQL(UserVotesTableSQL);
		db.execSQL(ChopingCartTableSQL);
		db.execSQL(NOTES_TABLE_SQL);
	}

	/**
	 * Package-visible and used by both onCreate and onUpgrade, so new and upgraded databases run
	 * the identical statement.
	 */
	static final String NOTES_TABLE_SQL = "CREATE TABLE IF NOT EXISTS RecipeNotes("
			+ "CookBook_ID INTEGER PRIMARY KEY, NoteText TEXT)";

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each case ends with break, so at most one version-specific branch runs. An oldVersion of
		// 4, or any value other than 1 to 3, skips the switch and goes straight to the version-5
		// block below.
		switch (oldVersion) {
		case 1: 
			    db.execSQL("ALTER TABLE CookBook ADD COLUMN TitleSearch TEXT");
				db.execSQL("ALTER TABLE CookBook ADD COLUMN IsNew INTEGER");
				db.execSQL("UPDATE CookBook SET IsNew = 0");
				// Rows holding an empty string in VotesCount or Rating get 0, so these columns
				// hold numbers. For example, a Rating of '' becomes 0, while 4.5 stays 4.5.
				db.execSQL("UPDATE CookBook SET VotesCount = 0 where VotesCount = '' ");
				db.execSQL("UPDATE CookBook SET Rating = 0 where Rating = '' ");
				db.execSQL("ALTER TABLE CookBookIngredients ADD COLUMN Parent_ID INTEGER");
				db.execSQL("ALTER TABLE CookBookIngredients ADD COLUMN VisibleInSerach INTEGER");
				db.execSQL("ALTER TABLE CookBook ADD COLUMN MediaVK TEXT");
				// Every existing recipe starts with MediaVK equal to its Media value.
				db.execSQL("UPDATE CookBook SET MediaVK = Media");
			    break;
		case 2: 
				db.execSQL("ALTER TABLE CookBook ADD COLUMN MediaVK TEXT");
				db.execSQL("UPDATE CookBook SET MediaVK = Media");
				break;
		case 3: 
				// add the MediaVK column only if it is not there yet
				Cursor cur =  db.rawQuery("SELECT *  FROM CookBook LIMIT 1", null);
				// getColumnIndex returns -1 when the name is not among the cursor's columns. The
				// column names are known even when the table has no rows, so the check also works
				// on an empty table.
				int idx = cur.getColumnIndex("MediaVK");
				cur.close();
				if (idx==-1){
					db.execSQL("ALTER TABLE CookBook ADD COLUMN MediaVK TEXT");
					db.execSQL("UPDATE CookBook SET MediaVK = Media");
				}
				break;
		}
		// Version 5 adds the comment count, the favourites' date and delete mark, and the notes.
		if (oldVersion < 5) {
			// ADD COLUMN with DEFAULT 0 gives every existing recipe a CommentsCount of 0, while
			// existing favourites get a null Date. For example, upgrading from version 2 runs case
			// 2 and then this block, which ends with the version-5 schema.
			db.execSQL("ALTER TABLE CookBook ADD COLUMN CommentsCount INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE Favorites ADD COLUMN Date INTEGER");
			db.execSQL("ALTER TABLE Favorites ADD COLUMN Deleted INTEGER DEFAULT 0");
			db.execSQL(NOTES_TABLE_SQL);
		}
	}

}
