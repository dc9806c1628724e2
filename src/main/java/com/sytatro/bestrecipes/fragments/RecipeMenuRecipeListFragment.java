/*
 * Shows the recipes of one recipe-menu category in a grid and opens a recipe's detail activity on
 * tap. The category id comes from the fragment arguments. Loading runs in two steps: the category
 * is fetched through RecipeMenuData, then its recipe ids are looked up in the local database on a
 * background thread. The results are handed back to the UI thread to fill the adapter. Content is
 * hidden from the start of loading until either step finishes or fails.
 */
package com.sytatro.bestrecipes.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.RecipeInfoActivity;
import com.sytatro.bestrecipes.view.RecipeItem;
import com.sytatro.bestrecipes2.adapter.ListAdapter;
import com.sytatro.bestrecipes2.api.Response.RecipeMenu.Category;
import com.sytatro.bestrecipes2.data.Factory;
import com.sytatro.bestrecipes2.data.RecipeMenuData;
import com.sytatro.bestrecipes2.data.models.Recipe;
import com.sytatro.bestrecipes2.utils.RecipeUtils;
import com.sytatro.bestrecipes2.utils.Tracker;
import com.sytatro.bestrecipes2.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class RecipeMenuRecipeListFragment
		extends AbstractFragment {
	
	//params
	public static final String ARGUMENT_CATEGORY_ID = "categoryId";
	
	//fields
	private static RecipeMenuRecipeListFragment instance;
	
	protected View fragmentView;
	protected View recipelistLayout;
	protected GridView gridView;
	protected LinearLayout emptyLayout;
	
	/**
	 * Set by loadCategoryMenu's listener before loadRecipes reads its title and recipe_list.
	 */
	protected Category category;
	
	protected RecipeListAdapter listAdapter;
	
	//region AbstractFragment implementation
	public static RecipeMenuRecipeListFragment getInstance() {
		if (instance == null) {
			instance = new RecipeMenuRecipeListFragment();
		}
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The category list's two menu ids are answered with true and no action here.
		case RecipeMenuCategoryListFragment.MENU_BUTTON_EDIT:
			return true;
		case RecipeMenuCategoryListFragment.MENU_BUTTON_KEYBOARD:
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onBackPressed() {
		return super.onBackPressed();
	}
	//endregion
	
	//region Fragment implementation
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_recipemenu_recipelist, null);
		
		recipelistLayout = fragmentView.findViewById(R.id.recipelistLayout);
		gridView = (GridView) fragmentView.findViewById(R.id.gridView);
		emptyLayout = (LinearLayout) fragmentView.findViewById(R.id.emptyLayout);
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	protected void restoreSavedInstanceState(Bundle savedInstanceState) {
	
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setContentView(fragmentView);
		// Uses the same title as the category list; loadRecipes later sets the category title as
		// the subtitle.
		getSherlockActivity().getSupportActionBar().setTitle(R.string.fragment_RecipeMenuCategory_Title);
		
		Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "recipeMenuRecipeListFragment", "", "", 1L);
		
		gridView.setEmptyView(emptyLayout);
		
		listAdapter = new RecipeListAdapter(getActivity());
		gridView.setAdapter(listAdapter);
		// The column count follows the available width divided by the themed column width. Spacing
		// is 5 px, and the 10 dp top padding is not clipped, so items scroll through it.
		gridView.setNumColumns(GridView.AUTO_FIT);
		gridView.setColumnWidth(getResources().getInteger(R.integer.theme_recipeListFragment_listView_ColumnWidth));
		gridView.setVerticalSpacing(5);
		gridView.setHorizontalSpacing(5);
		gridView.setPadding(0, Utils.convertDpToPixel(10.0F, getActivity()), 0, 0);
		gridView.setClipToPadding(false);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Recipe recipe = (Recipe) ((RecipeListAdapter)parent.getAdapter()).getItem(position);
				goToRecipeInfoActivity(recipe.id);
			}
		});
		
		restoreSavedInstanceState(savedInstanceState);
		
		//first load
		init(false);
	}
	
	@Override
	public void init(Boolean reInit) {
		super.init(reInit);
		
		loadCategoryMenu();
	}
	
	//endregion
	
	//region OnClickListener implementation
	@Override
	public void onClick(View clikView) {
		switch (clikView.getId()) {

		}
	}
	//endregion
	
	//region custom methods
	protected void goToRecipeInfoActivity(int recipeId) {
		Intent intent = new Intent(getActivity(), RecipeInfoActivity.class);
		intent.putExtra("recipeId", recipeId);
		startActivity(intent);
	}
	
	protected void loadCategoryMenu() {
		// Hidden until loadRecipes or onError shows the content again.
		setContentShown(false);
		final RecipeMenuData recipeMenuData = (RecipeMenuData) Factory.getRemoteData(RecipeMenuData.class);
		recipeMenuData.getCategoryMenu(getArguments().getString(ARGUMENT_CATEGORY_ID), new RecipeMenuData.OnCategoryDataListener() {
			@Override
			public void onData(Category data) {
				// Must be stored before loadRecipes, which reads the field rather than a
				// parameter.
				category = data;
				
				loadRecipes();
			}
			
			@Override
			public void onError() {
				setEmptyText(R.string.error_LoadingPage);
				setContentEmpty(true);
				setContentShown(true);
			}
		});
	}
	
	protected void loadRecipes() {
		getSherlockActivity().getSupportActionBar().setSubtitle(category.title);
		
		// A null or empty recipe_list just reveals the content, so the grid falls back to its
		// empty view.
		if (category.recipe_list != null && category.recipe_list.size() > 0) {
			new Thread() {
				@Override
				public void run() {
					// Ids are collected in recipe_list order; for example, entries for recipes 4,
					// 9 and 2 give the list [4, 9, 2]. The database query and cursor conversion
					// then run off the UI thread.
					List<Integer> ids = new ArrayList<Integer>();
					for(int i=0;i<category.recipe_list.size(); i++){
						ids.add(category.recipe_list.get(i).recipe_id);
					}
					Cursor cr = Application.getInstance().getDB().getRecipeById(ids);
					final ArrayList<Recipe> recipeList = RecipeUtils.convertCursorToRecipeModels(cr);
					
					// If the fragment has lost its activity by the time the query ends, the
					// results are dropped.
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listAdapter.setItems(recipeList);
								listAdapter.setContentFullyLoaded(true);
								
								setContentShown(true);
							}
						});
					}
				}
			}.start();
		}
		else {
			setContentShown(true);
		}
	}
	//endregion
	
	//region lifecycle
	@Override
	public void clearFragment() {
		// Empties the adapter only when the grid and its adapter exist.
		if(gridView != null && gridView.getAdapter() != null){
			((RecipeListAdapter)gridView.getAdapter()).clear();
		}
	}
	@Override
	public void onDestroy() {
		Application.getInstance().wakeLockRelease();
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		// Clearing the static reference lets the next getInstance build a new fragment.
		instance = null;
		super.onDestroy();
	}
	//endregion
	
	//region childs
	protected class RecipeListAdapter
			extends ListAdapter {
		protected Boolean isEditMode = false;
		
		public RecipeListAdapter(Context ctx) {
			super(ctx);
		}
		
		public void setIsEditMode(Boolean isEditMode) {
			this.isEditMode = isEditMode;
			
			notifyDataSetChanged();
		}
		
		public void toogleEditMode() {
			setIsEditMode(!this.isEditMode);
		}
		
		public Boolean inEditMode() {
			return this.isEditMode;
		}
		
		@Override
		protected View getContentView() {
			// Each cell is a RecipeItem, which fillContentView casts back and fills field by field
			// from the Recipe.
			return new RecipeItem(ctx);
		}
		
		@Override
		protected View fillContentView(int position, View convertView, Object item) {
			RecipeItem recipeItem = (RecipeItem) convertView;
			
			Recipe recipe = (Recipe) item;
			recipeItem.setRecipeId(recipe.id);
			recipeItem.setTitle(recipe.title);
			recipeItem.setImage(recipe.previewImage);
			recipeItem.setIngredients(recipe.ingredientTitles);
			recipeItem.setIsStepPhoto(recipe.isStepPhoto);
			recipeItem.setRating(recipe.rating);
			recipeItem.setIsNew(recipe.isNew);
			recipeItem.setInFavorite(recipe.inFavorites);
			recipeItem.setCommentsCount(recipe.commentsCount);
			
			return recipeItem;
		}
		
		/**
		 * Prepending is a no-op; recipes only arrive through setItems.
		 */
		@Override
		public void prependItems(ArrayList<? extends Object> items) {
		}
		
		@Override
		public void prependItem(Object item) {
		}
	}
	//endregion
	
}
