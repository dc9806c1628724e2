/*
 * Turns database cursor rows into Recipe models and builds a readable ingredient list for each.
 * convertCursorToRecipeModels passes every row to convertCursorToRecipeModel, which reads the
 * columns, derives the weight and the preview image, and calls getIngredientTitle with the
 * application's id-to-name map. getIngredientTitle parses the stored ingredient JSON and joins the
 * names of the child entries.
 */
package com.sytatro.bestrecipes2.utils;

import android.database.Cursor;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes2.data.models.Recipe;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecipeUtils {

    public static Recipe convertCursorToRecipeModel(Cursor cr, Map<Integer, String> ingredientList) {
        Recipe item = new Recipe();
        item.id           = cr.getInt(cr.getColumnIndex("CookBook_ID"));
        item.title        = cr.getString(cr.getColumnIndex("Title"));
        // Flags are stored as integers: isStepPhoto is true for any positive value, but isNew only
        // for exactly 1.
        item.isStepPhoto  = cr.getInt(cr.getColumnIndex("isStepPhoto")) > 0;
        item.rating       = cr.getFloat(cr.getColumnIndex("Rating"));
        item.isNew        = cr.getInt(cr.getColumnIndex("IsNew")) == 1;
        item.inFavorites  = cr.getInt(cr.getColumnIndex(Recipe.FIELD_RECIPE_FAVORITEID)) > 0;
        item.commentsCount= cr.getInt(cr.getColumnIndex("CommentsCount"));
        item.ingredients  = cr.getString(cr.getColumnIndex("Ingredients"));

        item.ingredientTitles = getIngredientTitle(item.ingredients, ingredientList);

        // getColumnIndex returns -1 when the query lacks the column, and that case sets weight to
        // WEIGHT_NONE.
        if (cr.getColumnIndex(Recipe.FIELD_RECIPE_WEIGHT) >= 0) {
            // устанавливаем "по умолчанию"
            int weight = cr.getInt(cr.getColumnIndex(Recipe.FIELD_RECIPE_WEIGHT));
            // A stored 5 stays 5, while a stored 0 becomes 1.
            item.weight = (weight != 0) ? weight : 1;
        } else {
            item.weight = Recipe.WEIGHT_NONE;
        }


        try
        {
            // A null column makes length() throw, and the catch then gives an empty preview, as
            // bad JSON does; an empty string leaves previewImage null.
            String media = cr.getString(cr.getColumnIndex("MediaVK"));
            if (media.length() > 0) {
                JSONObject obj = new JSONObject(media);
                item.previewImage = obj.optString("thumb_src", "");
            }
        }
        catch (Exception e)
        {
            item.previewImage = "";
        }

        return item;
    }

    public static ArrayList<Recipe> convertCursorToRecipeModels(Cursor cr) {
        ArrayList<Recipe> recipeList = new ArrayList<Recipe>();
        // Reads every row starting from the first; the cursor is closed here.
        if (cr.moveToFirst() || cr.getCount() > 0) {
            // The ingredient map is fetched once and shared by all rows.
            Map<Integer, String> ingredientList = Application.getInstance().getIngredients();
            for (int i=0; i<cr.getCount(); i++) {
                recipeList.add( convertCursorToRecipeModel(cr, ingredientList) );
                cr.moveToNext();
            }
        }
        cr.close();

        return recipeList;
    }

    public static String getIngredientTitle(String ingredients, Map<Integer, String> ingredientList) {
        String ingredientTitles = "";

        // The literal text "null" counts as no ingredients, as do null and empty input.
        if (ingredients == null || ingredients.equals("null") || ingredients.length() <= 0 ) {
            return ingredientTitles;
        }

        try
        {
            JSONArray json = new JSONArray(ingredients);
            if (json.length() > 0)
            {
                for (int iIngredient = 0; iIngredient < json.length(); iIngredient++) {
                    JSONObject jsonIngredients = json.getJSONObject(iIngredient);
                    // Only entries with a childs array contribute names. Example: children 4 and 9
                    // mapped to "Green pepper" and "pepper" give "green pepper", because "pepper"
                    // is already contained in the text.
                    if (jsonIngredients.has("childs") && (jsonIngredients.optJSONArray("childs") != null))
                    {
                        if (jsonIngredients.getJSONArray("childs").length() > 0)
                        {
                            for (int iChild = 0; iChild < jsonIngredients.getJSONArray("childs").length(); iChild++) {
                                JSONObject jsonChild = jsonIngredients.getJSONArray("childs").getJSONObject(iChild);
                                // Skips an id missing from the map and a name already in the text.
                                // The check is by substring, so a name contained in a longer one is
                                // also skipped.
                                if (ingredientList.get(jsonChild.getInt("id")) == null || ingredientTitles.contains(ingredientList.get(jsonChild.getInt("id")))) continue;
                                if (ingredientTitles.length() > 0) ingredientTitles = ingredientTitles + ", ";
                                ingredientTitles = ingredientTitles + ingredientList.get(jsonChild.getInt("id"));
                            }
                        }
                    }
                }

                // Lowercasing happens after the names are joined, so the substring check above is
                // case-sensitive.
                ingredientTitles = ingredientTitles.toLowerCase();
            }
        } catch( Exception e ) {
            // A parse error keeps the names joined so far, without lowercasing them.
            e.printStackTrace();
        }

        return ingredientTitles;
    }

}
