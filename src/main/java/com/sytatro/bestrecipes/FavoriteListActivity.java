/*
 * Shows the user's favorite recipes as a list grouped under category headings, with ad entries
 * mixed in. onCreate attaches a FavoriteListAdapter. It then calls loadRecipes, which reads the
 * favorites cursor from the app database and hands it to the adapter. The adapter's addItems turns
 * each row into a JSONObject, appends it to the adapter's recipes array, closes the cursor and
 * dismisses the progress dialog that loadRecipes opened. getItemViewType and getView pick a row
 * layout from markers in each JSONObject, and a tap on a recipe row opens RecipeInfoActivity with
 * that row's recipeId.
 */
package com.sytatro.bestrecipes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sytatro.bestrecipes.view.CategoryTitleItem;
import com.sytatro.bestrecipes.view.RecipeItem;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteListActivity extends AbstractActivity {
    
    protected ListView recipeListView;

    protected Cursor cursor;

    /**
     * Label shown in place of the list when the favorites query returns no rows; loadRecipes
     * toggles it on every load.
     */
    protected TextView listIsEmpty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.favoritelist_activity,
            R.string.favoriteListActivityTitle, "typeLinear", false);

        getGaTracker().trackPageView("/favoriteListActivity");

        recipeListView = (ListView)findViewById(R.id.recipeListView);
        // The adapter must be set before loadRecipes runs, because loadRecipes casts getAdapter()
        // to FavoriteListAdapter to feed it rows.
        recipeListView.setAdapter(new FavoriteListAdapter(this));

        listIsEmpty = (TextView)findViewById(R.id.listIsEmpty);

        recipeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FavoriteListAdapter adapter = ((FavoriteListAdapter)parent.getAdapter());
                JSONObject item = adapter.getItem(position);
                try {
                    // Category header and ad entries carry no recipeId key, so getInt throws for
                    // them and the catch below turns a tap on such a row into no navigation.
                    int recipeId = item.getInt("recipeId");
                    
                    goToRecipeInfoActivity(recipeId);
                } catch (Exception e) {
                    System.out.print("RecipeId not found.");
                }
            }

        });

        loadRecipes();
    }

    /**
     * RecipeInfoActivity reads this extra under the same "recipeId" key, falling back to 0 when it
     * is absent.
     */
    protected void goToRecipeInfoActivity(int recipeId) {
        Intent intent = new Intent(this, RecipeInfoActivity.class);
        intent.putExtra("recipeId", recipeId);
        startActivity(intent);
    }

    protected void loadRecipes() {
        // The dialog opened here is dismissed by addItems on both its empty and non-empty paths.
        Application.getInstance().showProgressDialog(this);
        Cursor cr = Application.getInstance().getDB().getFavorites();
        
        // The count is read here before the adapter walks and closes the cursor, so the empty
        // label matches the rows about to be added.
        if (cr.getCount() > 0) {
            listIsEmpty.setVisibility(View.GONE);
        } else {
            listIsEmpty.setVisibility(View.VISIBLE);
        }
        
        ((FavoriteListAdapter)recipeListView.getAdapter()).addItems(cr);
    }

    /**
     * Adds a category header row type to the recipe list adapter; headers, recipes and ads share
     * one JSONArray, so a list position is an index into that array.
     */
    protected class FavoriteListAdapter extends RecipeListAdapter {
    
        /**
         * Android requires every value from getItemViewType to lie in 0..getViewTypeCount()-1, so
         * the header type 3 needs a count of at least 4.
         */
        private static final int TYPE_MAX_COUNT = 4;
    
        private static final int TYPE_CATEGORYTITLE = 3;


        protected static final String CATEGORYTITLE_NAME = "title";
        
        protected static final String CATEGORYTITLE_OBJ = "categoryObj";
           


        public FavoriteListAdapter(Context ctx) {
            super(ctx);
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            try {
                JSONObject jObj = recipes.getJSONObject(position);
                // Header entries are marked only by the presence of this key; any other entry, or
                // an index that fails to read, falls through to the parent's classification.
                if (jObj.has(FavoriteListAdapter.CATEGORYTITLE_OBJ)) {
                    return TYPE_CATEGORYTITLE;
                }
            } catch (Exception e) {

            }
            return super.getItemViewType(position);
        }
           
        @Override
        public void addItems(final Cursor cr, final Boolean disableAd) {
            // Empty result: the cursor is closed and the progress dialog dismissed without
            // touching the list.
            if (!cr.moveToFirst() && cr.getCount() <= 0) {
                cr.close();
                Application.getInstance().hideProgressDialog();
            } else {
                Log.d("MYY", "startRun");
                try {
                    int currentPosition = 0;

                    JSONObject adJsonObj = new JSONObject();
                    adJsonObj.put("adObj", true);

                    Map <Integer, String> ingredientList = Application.getInstance().getIngredients();
                    
                    // newRecipes is the same JSONArray object as recipes, so rows are appended
                    // after whatever is already listed rather than replacing it.
                    JSONArray newRecipes = recipes;
                    // Starting at 0 means the first row gets a header unless its category id is 0.
                    // A header is added whenever CookBookCategory_ID changes between consecutive
                    // rows, so ids 5,5,8,5 produce headers before rows 1, 3 and 4.
                    int lastCategoryId = 0;
                    for (int i = 0; i < cr.getCount(); i++) {
                        // Counts recipe rows since the last ad; the one adJsonObj instance is
                        // appended each time, so 45 rows get ads after the 20th and 40th.
                        currentPosition++;

                        if (lastCategoryId != cr.getInt(cr.getColumnIndex("CookBookCategory_ID"))) {
                            lastCategoryId = cr.getInt(cr.getColumnIndex("CookBookCategory_ID"));
                            JSONObject categoryObj = new JSONObject();
                            categoryObj.put(FavoriteListAdapter.CATEGORYTITLE_OBJ, true);
                            categoryObj.put(FavoriteListAdapter.CATEGORYTITLE_NAME, cr.getString(cr.getColumnIndex("categoryTitle")));

                            newRecipes.put(categoryObj);
                        }

                        try {
                            // If converting a row throws, that row is skipped but moveToNext below
                            // still runs, so the loop goes on with the next row.
                            newRecipes.put(addRecipeItem(cr, ingredientList));

                            // an ad entry after every 20 recipes
                            if (!disableAd && currentPosition == 20) {
                                newRecipes.put(adJsonObj);
                                currentPosition = 0;
                            }
                        } catch (Exception e) {
                            System.out.print(e.getMessage());
                        }

                        cr.moveToNext();
                    }
                    recipes = newRecipes;
                    cr.close();
                } catch (Exception e) {
                    // Should an exception escape the loop, entries already appended stay in
                    // recipes, because the array is shared.
                    System.out.print(e.getMessage());
                }
                Log.d("MYY", "startHandlerRun");
                // Makes the ListView ask again for getCount and getView so the appended entries
                // appear.
                notifyDataSetChanged();
                Application.getInstance().hideProgressDialog();
                Log.d("MYY", "endHandlerRun");
                ((FavoriteListActivity)ctx).pageView.showAD((Activity)ctx);
                Log.d("MYY", "endRun");
            }
        }
                
        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d("MYY", "startGetView");
            
            // A recycled convertView may be the footer's, handed back for the row that took its
            // place when the footer loaded more rows; a row then gets a view of its own.
            int type = getItemViewType(position);
            
            JSONObject jObj = getItem(position);
            
            // Only a missing view is created here; a recycled view of the wrong class is replaced
            // in the fill step below.
            if (convertView == null) {
                switch (type) {
                    case TYPE_ITEM:
                        convertView = createRecipeItemView();
                        break;
                    case TYPE_LOADING:
                        convertView = new LinearLayout(ctx);
                        
                        break;
                    case TYPE_AD:
                        convertView = createADView();
    
                        break;
                    case TYPE_CATEGORYTITLE:
                        convertView = createCategoryView();
    
                        break;
                }
            }
    
            if (type == TYPE_CATEGORYTITLE) {
                // The instanceof checks catch a convertView whose class does not match the row
                // type and create a fresh view instead.
                convertView = fillCategoryItemView(convertView instanceof CategoryTitleItem ? (CategoryTitleItem)convertView : (CategoryTitleItem)createCategoryView(), jObj);
            } else if (type == TYPE_ITEM) {
                convertView = fillRecipeItemView(convertView instanceof RecipeItem ? (RecipeItem)convertView : (RecipeItem)createRecipeItemView(), jObj);
            } else if (type == TYPE_LOADING) {
                // divider works out to recipesLength modulo 100, because recipesLength / 100 is
                // integer division before Math.ceil sees it. 250 gives 250 - 2*100 = 50 and hides
                // the footer. 200 gives 0, shows it and calls loadRecipes, which runs the
                // favorites query again and passes the cursor to addItems.
                if (recipesLength > 0) {
                    int divider = recipesLength - (int)Math.ceil(recipesLength / 100) * 100;
                    if (divider > 0) {
                        convertView.setVisibility(View.GONE);
                    } else {
                        convertView.setVisibility(View.VISIBLE);
                        ((FavoriteListActivity)ctx).loadRecipes();
                    }
                }
            } else if (type == TYPE_AD) {
                convertView = fillADView(convertView);
            }
            Log.d("MYY", "endGetView");
            return convertView;
        }

        protected View createCategoryView() {
            return new CategoryTitleItem(ctx);
        }

        /**
         * If the title key is missing, the exception is ignored and a recycled view keeps its
         * previous title.
         */
        protected View fillCategoryItemView(CategoryTitleItem convertView, JSONObject jObj) {
            try {
                convertView.setTitle(jObj.getString(FavoriteListAdapter.CATEGORYTITLE_NAME));
            } catch (Exception e) {

            }
            return convertView;
        }
    }
    
}
