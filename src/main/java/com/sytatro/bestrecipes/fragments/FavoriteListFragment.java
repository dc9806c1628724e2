/*
 * A favourites screen that lists saved recipes from the local database in a grid and opens a
 * recipe's detail screen when one is tapped. Grid rows can include category header rows and ad
 * rows between recipe rows. When the layout has a category list, that list filters the grid and
 * grid headers are turned off. onActivityCreated builds both adapters and loads data; the views it
 * uses are looked up earlier, in onCreateView. syncFavorites runs FavoriteSync with a status bar
 * and reloads the grid when the sync succeeds.
 */
package com.sytatro.bestrecipes.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.sytatro.account.Account;
import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.ListAdapter;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.RecipeInfoActivity;
import com.sytatro.bestrecipes.RecipeListAdapter;
import com.sytatro.bestrecipes.view.CategoryTitleItem;
import com.sytatro.bestrecipes.view.RecipeItem;
import com.sytatro.bestrecipes2.utils.FavoriteSync;
import com.sytatro.bestrecipes2.utils.FragmentUtils;
import com.sytatro.bestrecipes2.utils.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteListFragment extends com.sytatro.bestrecipes.fragments.AbstractFragment {
	/**
	 * Item id of the action-bar sync button; onOptionsItemSelected matches it and starts a sync
	 * that may ask the user to log in.
	 */
	protected static final int MENU_BUTTON_SYNC_ID = 1000;
	/**
	 * Cleared in onDestroy, so the next getInstance call builds a new fragment instead of
	 * returning the destroyed one.
	 */
	private static FavoriteListFragment instance;
	
	protected FavoriteSync favoriteSync;

	protected View fragmentView;

	protected LinearLayout syncLayout;
	protected TextView syncStatusTextView;
	protected LinearLayout listLayout;
	protected GridView recipeGridView;
	protected ListView categoryListView;
	protected TextView listIsEmpty;

	protected Cursor cursor;

	/**
	 * One shared instance is created on first use and returned on every later call until it is
	 * destroyed.
	 */
	public static FavoriteListFragment getInstance() {
		if (instance == null) {
			instance = new FavoriteListFragment();
		}
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this call the framework never calls onCreateOptionsMenu, and the sync button
		// would not appear.
		setHasOptionsMenu(true);

	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// The submenu title is empty, so the button shows only the refresh icon;
		// SHOW_AS_ACTION_ALWAYS keeps it in the action bar rather than the overflow menu.
		SubMenu syncSubMenu = menu.addSubMenu(Menu.NONE, MENU_BUTTON_SYNC_ID, Menu.NONE, "");
		MenuItem syncItem = syncSubMenu.getItem();
		syncItem.setIcon(R.drawable.button_menu_refresh);
		syncItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
	    boolean result;
	    switch(item.getItemId())
	    {
		    case MENU_BUTTON_SYNC_ID: {
			    // A tap on the button passes true, so a user who is not logged in gets the login
			    // dialog.
			    syncFavorites();
			    result = true;
		        break;
		    }
		    default: {
			    result = super.onOptionsItemSelected(item);
	    	}
	    }
	    return result;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with no parent and stored; it is not returned here but attached later by
		// setContentView in onActivityCreated, so these lookups must run first.
		fragmentView = inflater.inflate(R.layout.fragment_favoritelist, null);

		syncLayout = (LinearLayout) fragmentView.findViewById(R.id.syncLayout);
		syncStatusTextView = (TextView) fragmentView.findViewById(R.id.syncStatusTextView);
		listLayout = (LinearLayout) fragmentView.findViewById(R.id.listLayout);
		recipeGridView = (GridView) fragmentView.findViewById(R.id.recipeGridView);
		// Some layouts have no category list; null marks that case and every later use checks for
		// it.
		categoryListView = (ListView) fragmentView.findViewById(R.id.categoryListView);
		listIsEmpty = (TextView) fragmentView.findViewById(R.id.listIsEmpty);

		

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

		Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "favoriteListFragment", "", "", 1L);

		// Hidden at start; syncFavorites shows it only while a sync runs or has failed.
		syncLayout.setVisibility(View.GONE);

		FavoriteListAdapter favoriteListAdapter = new FavoriteListAdapter(getActivity());
		
		// With a side category list, headers in the grid would repeat it, so they are turned off
		// and the grid shows one category at a time.
		if (categoryListView != null) {
			favoriteListAdapter.setShowCategoryTitle(false);
			categoryListView.setAdapter(new CategoryListAdapter(getActivity()));

			categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

					// Row 0 is the "All categories" entry added by clear(); its id makes
					// loadRecipes show every favourite.
					JSONObject item = ((CategoryListAdapter) parent.getAdapter()).getItem(position);
					try {
						int categoryId = item.getInt("id");
						loadRecipes(categoryId);
					} catch (Exception e) {
						System.out.print("Category ID not found.");
					}
				}
			});
		}

		recipeGridView.setAdapter(favoriteListAdapter);

		recipeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// Header and ad rows have no recipeId, so getInt throws and the tap does nothing
				// except print a message.
				JSONObject item = ((FavoriteListAdapter) parent.getAdapter()).getItem(position);
				try {
					int recipeId = item.getInt("recipeId");
					goToRecipeInfoActivity(recipeId);
				} catch (Exception e) {
					System.out.print("RecipeId not found.");
				}
			}
		});

		recipeGridView.setNumColumns(GridView.AUTO_FIT);
		recipeGridView.setColumnWidth(getResources().getInteger(R.integer.theme_recipeListFragment_listView_ColumnWidth));
		recipeGridView.setVerticalSpacing(5);
		recipeGridView.setHorizontalSpacing(5);
		
		

		// The automatic sync on open passes false, so it never opens a login dialog and runs only
		// for an account that is already logged in.
		if (getFavoriteSync().isNeedSync()) {
			syncFavorites(false);
		}

		// Local data loads right away even when a sync has just started; onSynced reloads the
		// recipes once the sync ends.
		loadCategories();
		loadRecipes();
		// Empty hook, called last so a subclass can restore state after the lists are filled.
		restoreSavedInstanceState(savedInstanceState);
	}

	@Override
	public void onClick(View clikView) {
		// No view id is handled, so clicks routed here do nothing.
		switch (clikView.getId()) {

		default: {

		}
			break;
		}
	}

	protected void goToRecipeInfoActivity(int recipeId) {
		Bundle extras = new Bundle();
		extras.putInt("recipeId", recipeId);
		FragmentUtils.goToActivity(getActivity(), RecipeInfoActivity.class, extras);
	}

	protected FavoriteSync getFavoriteSync() {
		// Created lazily on first use and then reused by both the isNeedSync check and each sync
		// call.
		if (favoriteSync == null) {
			favoriteSync = new FavoriteSync();
		}
		return favoriteSync;
	}

	protected void syncFavorites() {
		syncFavorites(true);
	}

	protected void syncFavorites(Boolean authIfNeed) {

		Account account = Application.getInstance().getAccount();

		// A user who is not logged in gets no sync; the login dialog appears only when authIfNeed
		// is true.
		if (!account.isAutorized()) {
			
			if (authIfNeed) {
				account.showDialogLoginRequire(getActivity());
			}

		} else {

			syncStatusTextView.setText(R.string.favoriteList_SyncingPleaseWait);
			syncLayout.setVisibility(View.VISIBLE);

			// On success the bar is hidden and all categories are reloaded. On error the bar stays
			// visible and shows the error text instead of the wait text.
			getFavoriteSync().sync(new FavoriteSync.OnSyncListener() {

				@Override
				public void onSynced() {
					syncLayout.setVisibility(View.GONE);
					loadRecipes();
				}

				@Override
				public void onError() {
					syncStatusTextView.setText(R.string.favoriteList_SyncError);
				}
			});
		}

	}

	protected void loadCategories() {
		if (categoryListView != null) {
			((CategoryListAdapter) categoryListView.getAdapter()).clear();
			Cursor cr = Application.getInstance().getDB().getFavoriteCategories();
			if (cr.getCount() > 0) {
				((CategoryListAdapter) categoryListView.getAdapter()).addItems(cr);
			} else {
				// Closed here only when empty, because addItems closes the cursor after reading
				// its rows.
				cr.close();
			}
		}
	}

	protected void loadRecipes() {
		loadRecipes(CategoryListFragment.ALL_CATEGORY_ID);
	}

	protected void loadRecipes(int categoryId) {

		// The content is hidden for the reload and shown again at the end of this method.
		setContentShown(false);

		((FavoriteListAdapter) recipeGridView.getAdapter()).clearAdapter();
	
		// clearAdapter runs first because FavoriteListAdapter.addItems appends to the current
		// array rather than replacing it.
		Cursor cr = Application.getInstance().getDB().getFavorites(categoryId);
		
		// With no rows, the empty message replaces the grid; the cursor is still handed to the
		// adapter below.
		if (cr.getCount() > 0) {
			listIsEmpty.setVisibility(View.GONE);
			listLayout.setVisibility(View.VISIBLE);
		}else {
			listIsEmpty.setVisibility(View.VISIBLE);
			listLayout.setVisibility(View.GONE);
		}
		
		((FavoriteListAdapter) recipeGridView.getAdapter()).addItems(cr);

		setContentShown(true);
	}

	
	@Override
	public void onDestroy() {
		// Frees the wake lock and cached images held for this screen, then drops the singleton so
		// a new instance is built next time.
		Application.getInstance().wakeLockRelease();
		ImageLoader.getInstance().clearMemoryCache();

		System.gc();
		instance = null;

		super.onDestroy();
	}

	/**
	 * Feeds the side category list: one JSON object per row, with id, title and count, shown as a
	 * title-only text row.
	 */
	protected class CategoryListAdapter extends ListAdapter {

		protected static final String CATEGORYTITLE_ID = "id";
		protected static final String CATEGORYTITLE_TITLE = "title";
		protected static final String CATEGORYTITLE_COUNT = "count";

		public CategoryListAdapter(Context ctx) {
			super(ctx);
		}

		@Override
		protected View getContentView() {

			return LayoutInflater.from(ctx).inflate(R.layout.category_item, null);

		}

		@Override
		public void clear() {
			// The list is rebuilt with a leading "All categories" entry whose count is 0, so every
			// reload starts with that entry.
			super.clear();

			JSONObject categoryObj = new JSONObject();

			try {
				categoryObj.put(CATEGORYTITLE_ID, CategoryListFragment.ALL_CATEGORY_ID);
				categoryObj.put(CATEGORYTITLE_TITLE, getResources().getString(R.string.categoryListAllCategoriesName));
				categoryObj.put(CATEGORYTITLE_COUNT, 0);

				contentList.put(categoryObj);
				this.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		public void addItems(Cursor cr) {

			// An empty cursor adds nothing and triggers no refresh.
			if (!cr.moveToFirst() && cr.getCount() <= 0) {

			} else {

				try {

					for (int i = 0; i < cr.getCount(); i++) {

						JSONObject categoryObj = new JSONObject();

						categoryObj.put(CATEGORYTITLE_ID, cr.getInt(cr.getColumnIndex("CookBookCategory_ID")));
						categoryObj.put(CATEGORYTITLE_TITLE, cr.getString(cr.getColumnIndex("Title")));
						// The column "c" is stored as the count, but fillContentView displays only
						// the title.
						categoryObj.put(CATEGORYTITLE_COUNT, cr.getInt(cr.getColumnIndex("c")));

						contentList.put(categoryObj);
						cr.moveToNext();
					}

					// Closed only after every row has been read; loadCategories relies on this for
					// non-empty cursors.
					cr.close();

				} catch (Exception e) {
					System.out.print(e.getMessage());
				}

				this.notifyDataSetChanged();
			}
		}

		@Override
		protected View fillContentView(int position, View convertView, final JSONObject json) {

			TextView tv = (TextView) convertView.findViewById(R.id.categoryText);

			try {
				tv.setText(json.getString(CATEGORYTITLE_TITLE));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;

		}

		@Override
		protected View getADView() {
			// Ad rows in this list render as an empty LinearLayout, and fillADView leaves them
			// unchanged.
			return new LinearLayout(ctx);
		}

		@Override
		protected View fillADView(int position, View convertView, JSONObject json) {

			return convertView;

		}
	}

	/**
	 * Grid adapter that adds a category header row before each new category and an ad row after
	 * every 20 recipes.
	 */
	protected class FavoriteListAdapter extends RecipeListAdapter {

		final private static int TYPE_CATEGORYTITLE = 3;
		/**
		 * getViewTypeCount must be larger than every type getItemViewType returns, so 4 covers
		 * types 0 to 3.
		 */
		final private static int TYPE_MAX_COUNT = TYPE_CATEGORYTITLE + 1;

		protected static final String CATEGORYTITLE_OBJ = "categoryObj";
		protected static final String CATEGORYTITLE_NAME = "title";

		protected Boolean showCategoryTitle = true;

		public FavoriteListAdapter(Context ctx) {
			super(ctx);

		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			int type;
			try {

				JSONObject categoryObj = recipes.getJSONObject(position);
				// Header rows are the only entries carrying the categoryObj key; every other entry
				// gets its type from the parent adapter.
				if (categoryObj.has(CATEGORYTITLE_OBJ)) {
					type = TYPE_CATEGORYTITLE;
				} else {
					type = super.getItemViewType(position);
				}

			} catch (Exception e) {
				type = super.getItemViewType(position);
			}

			return type;
		}

		public void setShowCategoryTitle(Boolean showCategoryTitle) {
			this.showCategoryTitle = showCategoryTitle;
		}

		@Override
		public void addItems(Cursor cr, Boolean disableAd) {

			// An empty cursor is closed here, and the progress dialog is hidden on both paths.
			if (!cr.moveToFirst() && cr.getCount() <= 0) {
				Application.getInstance().hideProgressDialog();
				cr.close();
			} else {
				try {

					int currentPosition = 0;

					JSONObject adJsonObj = new JSONObject();
					adJsonObj.put("adObj", true);

					Map<Integer, String> ingredientList = Application.getInstance().getIngredients();

					// This is the same array, not a copy, so rows are appended to whatever the
					// adapter already holds.
					JSONArray newRecipes = recipes;

					// Starting at 0 makes the first row get a header unless its category id is 0.
					// Example: rows with categories 5, 5 and 7 give header 5, recipe, recipe,
					// header 7, recipe. A category that appears again later, with rows between,
					// gets a second header.
					int lastCategoryId = 0;

					for (int i = 0; i < cr.getCount(); i++) {

						// Counts recipe rows only; headers are not counted.
						currentPosition++;

						if (showCategoryTitle && lastCategoryId != cr.getInt(cr.getColumnIndex("CookBookCategory_ID"))) {
							lastCategoryId = cr.getInt(cr.getColumnIndex("CookBookCategory_ID"));

							JSONObject categoryObj = new JSONObject();
							categoryObj.put(CATEGORYTITLE_OBJ, true);
							categoryObj.put(CATEGORYTITLE_NAME, cr.getString(cr.getColumnIndex("categoryTitle")));
							newRecipes.put(categoryObj);
						}

						try {

							newRecipes.put(addRecipeItem(cr, ingredientList));

							if (!disableAd) {

								// With 45 rows and ads enabled, an ad row follows the 20th and the
								// 40th recipe.
								if (currentPosition == 20) {
									newRecipes.put(adJsonObj);
									currentPosition = 0;
								}
							}

						} catch (Exception e) {
							System.out.print(e.getMessage());
						}

						cr.moveToNext();
					}

					recipes = newRecipes;

					cr.close();

				} catch (Exception e) {
					System.out.print(e.getMessage());
				}

				this.notifyDataSetChanged();

				Application.getInstance().hideProgressDialog();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d("MYY", "startGetView");

			// The type decides which view is built and how it is filled, so both calls must agree
			// for the same position.
			int type = getItemViewType(position);
			JSONObject jObj = getItem(position);

			// View types: 0 recipe item, 1 empty placeholder, 2 ad, 3 category title
			if (convertView == null) {
				switch (type) {

				case TYPE_ITEM: {

					// Recipe rows in this grid show a divider line at the top.
					convertView = createRecipeItemView();
					((RecipeItem) convertView).showTopDevider();

				}
					break;
				case TYPE_LOADING: {
					convertView = new LinearLayout(ctx);
				}
					break;
				case TYPE_AD: {
					convertView = createADView();
				}
					break;
				case TYPE_CATEGORYTITLE: {
					convertView = createCategoryView();
				}
					break;
				}

			}

			if (type == TYPE_CATEGORYTITLE) {

				// The cast holds because a reused view of this type was built by
				// createCategoryView.
				convertView = fillCategoryItemView(((CategoryTitleItem) convertView), jObj);

			} else if (type == TYPE_ITEM) {

				convertView = fillRecipeItemView((RecipeItem) convertView, jObj);

			} else if (type == TYPE_LOADING) {

				// getFavorites loads every favourite at once, so the footer row has no next page
				// to load and stays hidden.
				convertView.setVisibility(View.GONE);
			} else if (type == TYPE_AD) {

				convertView = fillADView(convertView);
			}

			Log.d("MYY", "endGetView");

			return convertView;

		}

		protected View createCategoryView() {

			return new CategoryTitleItem(ctx);

		}

		protected View fillCategoryItemView(CategoryTitleItem convertView, JSONObject jObj) {

			// An entry with no title leaves the reused view's old title in place.
			try {
				convertView.setTitle(jObj.getString(CATEGORYTITLE_NAME));
			} catch (Exception e) {
			}
			return convertView;
		}

	}
}
