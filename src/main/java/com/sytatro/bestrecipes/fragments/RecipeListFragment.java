/*
 * Shows a paged grid of recipes read from the application database, either for a category and
 * subcategory or for a search by title text or by ingredient ids, all taken from the fragment
 * arguments. onCreateView binds the views, and onActivityCreated sets up the grid and its adapter
 * and then calls init, which resets the paging offset, sets the action bar titles, logs a tracker
 * event and loads the first page. Each load picks the search query or the category query, asks for
 * PAGE_LIMIT rows starting at recipeOffset and appends them to the adapter, whose load-next-page
 * callback repeats this. The sort field and direction are shared state: the order dialog's result
 * replaces them, clears the list and reloads from offset zero.
 */
package com.sytatro.bestrecipes.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytatro.bestrecipes.AbstractActivity;
import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.RecipeInfoActivity;
import com.sytatro.bestrecipes.RecipeListAdapter;
import com.sytatro.bestrecipes.dialogs.SelectOrderDialog;
import com.sytatro.bestrecipes2.utils.Tracker;
import com.sytatro.bestrecipes2.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class RecipeListFragment extends AbstractFragment {

	protected View fragmentView;
	protected TextView recipeListIsEmpty;
	protected GridView recipeGridView;
	protected TextView orderTypeTextView;
	protected LinearLayout orderTypeLayout;
	protected ImageView orderTypeAscending;
	protected ImageView orderTypeDescending;
	/**
	 * Sort column passed to every database query and mapped to a label in updateOrderByText; it
	 * starts as publish date in descending order.
	 */
	protected String orderField = "PublishDate";
	protected String orderType = "DESC";
	protected String categoryId;
	protected String subCategoryId;
	protected Cursor cursor;
	/**
	 * Row offset for the next page; init, clearFragment and a new order reset it to 0, and each
	 * non-empty page advances it by PAGE_LIMIT, so pages start at 0, 40, 80 and so on.
	 */
	protected int recipeOffset;
	/**
	 * Set in init from the fromSearch argument; loadRecipes branches on it to pick the query, and
	 * an empty result uses it to pick the not-found text.
	 */
	protected Boolean fromSearch;
	protected String searchText;
	/**
	 * 1 means search by title text; any other value means search by the ingredient ids in
	 * searchIds, which init fills only in that case.
	 */
	protected int searchType;
	protected ArrayList<Integer> searchIds;

	/**
	 * Rows asked for per page; a page shorter than this marks the adapter as fully loaded.
	 */
	public static final int PAGE_LIMIT = 40;

	/**
	 * Category id whose list gets a fixed action bar title instead of the passed category name.
	 */
	public static final int INTROSTING_CATEGORY_ID = 12;

	private static RecipeListFragment instance;

	/**
	 * Returns one shared instance, creating it on the first call; onDestroy clears it so the next
	 * call builds a fresh fragment.
	 */
	public static RecipeListFragment getInstance() {
		if (instance == null) {
			instance = new RecipeListFragment();
		}

		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the fragment take part in the action bar menu; the menu callbacks below only defer
		// to the superclass.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(
			com.actionbarsherlock.view.Menu menu,
			com.actionbarsherlock.view.MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// Inflated without a parent and kept in fragmentView; setContentView attaches it later in
		// onActivityCreated, while the superclass view is what gets returned.
		fragmentView = inflater.inflate(R.layout.fragment_recipelist, null);

		orderTypeTextView = (TextView) fragmentView.findViewById(R.id.orderTypeTextView);
		recipeGridView = (GridView) fragmentView.findViewById(R.id.recipeGridView);
		orderTypeLayout = (LinearLayout) fragmentView.findViewById(R.id.orderTypeLayout);
		orderTypeAscending = (ImageView) fragmentView.findViewById(R.id.orderTypeAscending);
		orderTypeDescending = (ImageView) fragmentView.findViewById(R.id.orderTypeDescending);
		recipeListIsEmpty = (TextView) fragmentView.findViewById(R.id.recipeListIsEmpty);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Sets content view, initializes list adapter
	 * and list view, then loads recipes
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setContentView(fragmentView);
		getSherlockActivity().getSupportActionBar().setTitle(R.string.recipeListActivityTitle);

		// track screen event
		Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "recipeListFragment", "", "", 1);

		// disable side margins
		((AbstractActivity)getActivity()).getPageView().disableSideMargins();

		// Clicks on the order bar reach onClick, which opens the order dialog.
		orderTypeLayout.setOnClickListener(this);

		// create adapter for recipeGridView
		RecipeListAdapter recipeListAdapter = new RecipeListAdapter(getActivity());
		// The adapter calls this to fetch the next page, reusing recipeOffset as advanced by the
		// previous load.
		recipeListAdapter.setLoadNextPageListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadRecipes();
			}
		});
		recipeGridView.setAdapter(recipeListAdapter);

		// AUTO_FIT fits as many columns as the configured column width allows across the grid
		// width.
		recipeGridView.setNumColumns(GridView.AUTO_FIT);
		// get column width from recourses
		recipeGridView.setColumnWidth(getResources().getInteger(R.integer.theme_recipeListFragment_listView_ColumnWidth));
		recipeGridView.setVerticalSpacing(5);
		recipeGridView.setHorizontalSpacing(5);

		// add padding to list view top
		recipeGridView.setPadding(0, Utils.convertDpToPixel(10, getActivity()), 0, 0);
		recipeGridView.setClipToPadding(false);

		// Images keep loading during a normal scroll but pause during a fling.
		recipeGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

		recipeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Adapter items are JSON objects; one without a recipeId makes getInt throw, and
				// the catch only prints a message, so the click opens nothing.
				JSONObject item = ((RecipeListAdapter)parent.getAdapter()).getItem(position);
				try {
					int recipeId = item.getInt("recipeId");
					goToRecipeInfoActivity(recipeId);

				} catch (Exception e) {
					System.out.print("RecipeId not found.");
				}
			}
		});

		init();

		// restore saved instance state
		restoreSavedInstanceState(savedInstanceState);

	}

	@Override
	public void init(Boolean reInit) {
		super.init(reInit);

		// show progress view
		setContentShown(false);

		// count offset
		recipeOffset = 0;

		// Arguments must be set before this runs; the search branch reads the query, the other
		// branch reads the category ids and names.
		if (getArguments().getBoolean("fromSearch", false)) {
			fromSearch = true;

			categoryId = getArguments().getString("categoryId");
			subCategoryId = getArguments().getString("subCategoryId");
			getSherlockActivity().getSupportActionBar().setTitle(R.string.recipeListActivityTitle);

			// Defaults to 1, a title search, when the argument is absent.
			searchType = getArguments().getInt("searchType", 1);
			searchText = getArguments().getString("searchText");

			// set search type to action title
			if (searchType == 1) {
				getSherlockActivity().getSupportActionBar().setTitle( getResources().getString(R.string.recipeListSearchByTitle));
			} else {
				getSherlockActivity().getSupportActionBar().setTitle( getResources().getString(R.string.recipeListSearchByIngredients));

				searchIds = getArguments().getIntegerArrayList("searchIngredientIds");
			}

			getSherlockActivity().getSupportActionBar().setSubtitle(searchText);

			Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "search", searchText, "", 1);

		} else {

			fromSearch = false;
			categoryId = getArguments().getString("categoryId");
			subCategoryId = getArguments().getString("subCategoryId");

			// For example a categoryId of "12" equals INTROSTING_CATEGORY_ID and gets the fixed
			// title string; any other number uses the categoryName argument.
			if (Integer.parseInt(categoryId) == INTROSTING_CATEGORY_ID) {
				getSherlockActivity().getSupportActionBar().setTitle(R.string.recipeListIntrostingActivityTitle);
			} else {
				// Set action bar title by category name
				getSherlockActivity().getSupportActionBar().setTitle(getArguments().getString("categoryName"));
			}
			// Set action bar sub title by subcategory name
			getSherlockActivity().getSupportActionBar().setSubtitle(getArguments().getString("subCategoryName"));

			// The event label joins the category and subcategory names with a space.
			Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER,
					"category",
					getArguments().getString("categoryName") + " " + getArguments().getString("subCategoryName"),
					"",
					1
			);
		}

		// set order by fields text
		updateOrderByText();

		// load recipes from database
		loadRecipes();

	}

	@Override
	public void clearFragment() {
		// count offset
		recipeOffset = 0;

		// The guard lets this run before onActivityCreated has built the grid and its adapter.
		if (recipeGridView != null && recipeGridView.getAdapter() != null) {
			// scroll to top
			recipeGridView.setSelection(0);

			// clear adapter
			((RecipeListAdapter)recipeGridView.getAdapter()).clearAdapter();
		}
	}

	protected void restoreSavedInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void updateOrderByText() {

		// With the constant first, a null orderField does not throw; it falls through to the
		// rating label.
		if ("Title".equals(orderField)) {
			orderTypeTextView.setText( getResources().getString(R.string.orderTypeByTitleText));

		} else if ("PublishDate".equals(orderField)) {
			orderTypeTextView.setText( getResources().getString(R.string.orderTypeByPublishDateText));

		} else if ("VotesCount".equals(orderField)) {
			orderTypeTextView.setText( getResources().getString(R.string.orderTypeByVotesCountText));

		} else {
			orderTypeTextView.setText( getResources().getString(R.string.orderTypeByRatingText));
		}

		// Only "ASC" shows the ascending arrow; any other orderType, including the default "DESC",
		// shows the descending one.
		if("ASC".equals(orderType)) {
			orderTypeAscending.setVisibility(View.VISIBLE);
			orderTypeDescending.setVisibility(View.GONE);
		} else {
			orderTypeDescending.setVisibility(View.VISIBLE);
			orderTypeAscending.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View clikView) {
		switch (clikView.getId()) {
		case R.id.orderTypeLayout :
		case R.id.orderTypeTextView :
			showSelectOrderDialog();
			break;
		default :
			break;
		}
	}

	protected void goToRecipeInfoActivity(int recipeId) {
		Intent intent = new Intent(getActivity(), RecipeInfoActivity.class);
		intent.putExtra("recipeId", recipeId);
		startActivity(intent);
	}

	/**
	 * Show Order dialog
	 */
	public void showSelectOrderDialog() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), SelectOrderDialog.class);
		// The current sort is passed so the dialog can show it; the result comes back in
		// onActivityResult under SELECT_ORDER_DIALOG_ID.
		intent.putExtra("orderByField", orderField);
		intent.putExtra("orderByType", orderType);
		startActivityForResult(intent, SelectOrderDialog.SELECT_ORDER_DIALOG_ID);
	}

	protected void loadRecipesInListView(Cursor cr) {
		// A non-empty page shows the list and moves the offset past the rows asked for, not past
		// the rows returned.
		if (cr.getCount() > 0) {
			showRecipeList();

			// count next offset
			recipeOffset += PAGE_LIMIT;

		} else {

			// The empty text appears only when the adapter holds at most one item, so an empty
			// later page does not hide recipes already shown.
			if (((RecipeListAdapter)recipeGridView.getAdapter()).getCount() <= 1) {
				if (fromSearch) {
					showRecipeListEmptyText(R.string.recipeListSearchNotFound);
				} else {
					showRecipeListEmptyText(R.string.recipeListIsEmptyText);
				}
			}
		}

		// fully loaded after a short page; a full one (the first after a new order too) may have more
		((RecipeListAdapter)recipeGridView.getAdapter()).setContentFullyLoaded(cr.getCount() < PAGE_LIMIT);

		((RecipeListAdapter)recipeGridView.getAdapter()).addItems(cr);

		// Hides the progress view shown by loadRecipes or init.
		setContentShown(true);
	}

	protected void loadRecipesFromSearch() {
		Cursor cr;
		if (searchType == 1) {
			// Both queries take the offset, the limit and the current order, so paging and sorting
			// work the same in each branch.
			cr = Application.getInstance().getDB().getRecipes(searchText, recipeOffset, PAGE_LIMIT, orderField, orderType);
		} else {
			cr = Application.getInstance().getDB().getRecipes(searchIds, recipeOffset, PAGE_LIMIT, orderField, orderType);
		}
		loadRecipesInListView(cr);
	}

	protected void loadRecipesByCategory() {
		Cursor cr = Application.getInstance().getDB().getRecipes(categoryId, subCategoryId, recipeOffset, PAGE_LIMIT, orderField, orderType);
		loadRecipesInListView(cr);
	}

	/**
	 * Load recipes in list view
	 */
	protected void loadRecipes() {

		// show progress view
		setContentShown(false);

		if (fromSearch) {
			loadRecipesFromSearch();
		} else {
			loadRecipesByCategory();
		}
	}

	/**
	 * Show text when recipe list is empty
	 */
	protected void showRecipeListEmptyText(int stringId) {
		recipeListIsEmpty.setText(stringId);
		recipeListIsEmpty.setVisibility(View.VISIBLE);
		recipeGridView.setVisibility(View.GONE);
		orderTypeLayout.setVisibility(View.GONE);
	}

	/**
	 * Show recipe list
	 */
	protected void showRecipeList() {
		recipeListIsEmpty.setVisibility(View.GONE);
		recipeGridView.setVisibility(View.VISIBLE);
		orderTypeLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// order dialog returned RESULT_OK
		if (requestCode == SelectOrderDialog.SELECT_ORDER_DIALOG_ID && resultCode == Activity.RESULT_OK) {

			// The dialog returns the new field and direction, which replace the order state used
			// by every later query and by updateOrderByText.
			orderField = data.getStringExtra("orderByField");
			orderType = data.getStringExtra("orderByType");

			((RecipeListAdapter)recipeGridView.getAdapter()).clearAdapter();

			// count offset
			recipeOffset = 0;

			// force garbage collector
			System.gc();

			updateOrderByText();

			loadRecipes();
		}
	}

	@Override
	public void onDestroy() {

		// Releases the wake lock held through Application, then drops the adapter and the cached
		// images before clearing the singleton.
		Application.getInstance().wakeLockRelease();

		recipeGridView.setAdapter(null);
		recipeGridView.destroyDrawingCache();

		ImageLoader.getInstance().clearMemoryCache();

		// force garbage collector
		System.gc();
		// Clearing the static reference lets getInstance create a new fragment next time.
		instance = null;

		super.onDestroy();
	}
}
