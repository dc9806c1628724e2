/*
 * Shows the recipe-menu categories in a list and swaps between that list and an add/edit form in
 * one screen, using two mutually exclusive layouts. Which layout is visible decides the
 * options-menu button, what Back does and what the action-mode done button does. Categories are
 * fetched through RecipeMenuData, and each load replaces the adapter's items. An edit mode, held
 * by the adapter and mirrored by an action mode, reveals a per-row edit button that opens the form
 * for that row's category. Picking a category opens its recipe list, either in a pane inside this
 * layout or as a separate activity.
 */
package com.sytatro.bestrecipes.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes2.adapter.ListAdapter;
import com.sytatro.bestrecipes2.api.Response.RecipeMenu.Category;
import com.sytatro.bestrecipes2.data.Factory;
import com.sytatro.bestrecipes2.data.RecipeMenuData;
import com.sytatro.bestrecipes2.utils.FragmentUtils;
import com.sytatro.bestrecipes2.utils.Tracker;
import com.sytatro.bestrecipes2.utils.Utils;
import com.sytatro.bestrecipes2.view.RecipeMenu.AddMenuCategoryView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class RecipeMenuCategoryListFragment
		extends AbstractFragment {
	
	//fields
	private static RecipeMenuCategoryListFragment instance;
	
	/**
	 * Resolved by name from the platform's resources when the fragment is constructed.
	 * getIdentifier gives 0 if no such id exists. It is the fallback close-button id in
	 * changeEditMode and one of the two ids onClick treats as "done".
	 */
	protected final int actionModeDoneButtonId = Resources.getSystem().getIdentifier( "action_mode_close_button", "id", "android");
	
	protected View fragmentView;
	protected LinearLayout categorylistLayout;
	protected LinearLayout categoryAddLayout;
	/**
	 * Non-null only when the inflated layout has a recipe-list pane. It decides whether
	 * showRecipeList embeds or launches an activity, and whether loadCategories auto-opens the
	 * first category.
	 */
	protected View fragmentRecipeList;
	protected ListView listView;
	protected LinearLayout emptyLayout;
	protected Button buttonAddCategory;
	protected Button buttonAddCategoryEmpty;
	
	/**
	 * Non-null only while edit mode's action bar is showing. Cleared by changeEditMode and by the
	 * callback's onDestroyActionMode.
	 */
	protected ActionMode actionMode;
	
	protected CategoryListAdapter listAdapter;
	protected AddMenuCategoryView addMenuCategoryView;
	
	/**
	 * Menu item ids, also matched by RecipeMenuRecipeListFragment.onOptionsItemSelected.
	 */
	protected static final int MENU_BUTTON_EDIT = 1000;
	protected static final int MENU_BUTTON_KEYBOARD = 1001;	
	
	//region AbstractFragment implementation
	public static RecipeMenuCategoryListFragment getInstance() {
		// Creates one shared instance on the first call and returns that same object on every
		// later call until it is destroyed.
		if (instance == null) {
			instance = new RecipeMenuCategoryListFragment();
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
		SubMenu subMenu1;
		MenuItem subMenu1Item;
		// The menu is rebuilt on every layout switch, because both show*Layout methods invalidate
		// it. The form gets only the hide-keyboard button and the list gets only the add/edit
		// button.
		if (isAddCategoryViewActive()) {
			subMenu1 = menu.addSubMenu(0, MENU_BUTTON_KEYBOARD, 0, "");
			subMenu1Item = subMenu1.getItem();
			subMenu1Item.setIcon(R.drawable.button_menu_hide_keyboard);
			subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		else {
			subMenu1 = menu.addSubMenu(0, MENU_BUTTON_EDIT, 0, "");
			subMenu1Item = subMenu1.getItem();
			subMenu1Item.setIcon(R.drawable.button_menu_add);
			subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_BUTTON_EDIT:
			// With no categories and no edit mode there is nothing to edit, so the button opens a
			// blank form instead. With 0 categories it shows the form; with 3 categories the first
			// press enters edit mode and the second leaves it.
			if (listAdapter.getCount() == 0 && actionMode == null) {
				addMenuCategoryView.newCategory();
				
				showAddMenuCategoryLayout();
			}
			else {
				changeEditMode();
			}
			return true;
		case MENU_BUTTON_KEYBOARD:
			if (categoryAddLayout != null) {
				Utils.toogleSoftKeyboard(getActivity());
			}
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onBackPressed() {
		// Back from the form returns to the list and is consumed; from the list it goes to the
		// base class.
		if (isAddCategoryViewActive()) {
			showCategoryListLayout();			
			return true;
		}
		return super.onBackPressed();
	}
	//endregion
	
	//region Fragment implementation
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only inflates and caches the child views; the inflated tree is attached later by
		// setContentView in onActivityCreated.
		fragmentView = inflater.inflate(R.layout.fragment_recipemenu_categorylist, null);
		
		categorylistLayout = (LinearLayout) fragmentView.findViewById(R.id.categorylistLayout);
		categoryAddLayout = (LinearLayout) fragmentView.findViewById(R.id.categoryAddLayout);
		fragmentRecipeList = fragmentView.findViewById(R.id.fragmentRecipeList);
		listView = (ListView) fragmentView.findViewById(R.id.listView);
		emptyLayout = (LinearLayout) fragmentView.findViewById(R.id.emptyLayout);
		buttonAddCategory = (Button) fragmentView.findViewById(R.id.buttonAddCategory);
		buttonAddCategoryEmpty = (Button) fragmentView.findViewById(R.id.buttonAddCategoryEmpty);
		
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
		getSherlockActivity().getSupportActionBar().setTitle(R.string.fragment_RecipeMenuCategory_Title);
		
		Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "recipeMenuCategoryListFragment", "", "", 1L);
		
		// Both add buttons are routed to onClick, which tells them apart by view id.
		buttonAddCategory.setOnClickListener(this);
		buttonAddCategoryEmpty.setOnClickListener(this);
		// The ListView shows emptyLayout instead of rows whenever the adapter reports zero items.
		listView.setEmptyView(emptyLayout);
		
		listAdapter = new CategoryListAdapter(getActivity());
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showRecipeList(((Category) listAdapter.getItem(position)).id);
			}
		});
		
		addMenuCategoryView = new AddMenuCategoryView(getActivity());
		// Every outcome of the form returns to the list; add and delete also reload, since the set
		// of categories changed.
		addMenuCategoryView.setOnChangeListener(new AddMenuCategoryView.OnChangeListener() {
			@Override
			public void onAdd(Category category) {
				loadCategories();
				showCategoryListLayout();
			}
			
			@Override
			public void onCancel() {
				showCategoryListLayout();
			}
			
			@Override
			public void onDelete(String categoryId) {
				loadCategories();
				showCategoryListLayout();
			}
		});
		categoryAddLayout.addView(addMenuCategoryView);
		
		restoreSavedInstanceState(savedInstanceState);
		
		//first load
		showCategoryListLayout();
		// The form is hidden before loading, so the first menu built shows the add/edit button.
		loadCategories();
	}
	
	//endregion
	
	//region AbstractFragment utils
	protected Boolean isAddCategoryViewActive() {
		// Any visibility other than GONE, including INVISIBLE, counts as the form being active.
		return (categoryAddLayout != null && categoryAddLayout.getVisibility() != View.GONE) ? true : false;
	}
	
	protected ActionMode.Callback actionModeCallback;
	protected ActionMode.Callback getActionModeCallback() {
		// Built once and reused for every action mode this fragment starts.
		if (actionModeCallback == null) {
			actionModeCallback = new ActionMode.Callback() {
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					// Returning true lets the action mode start; no menu items are added to it.
					return true;
				}
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}
				
				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					item.getItemId();
					return false;
				}
				@Override
				public void onDestroyActionMode(ActionMode mode) {
					// Cleared before changeEditMode so that its leaving branch does not call
					// finish on the mode that is already being destroyed. Edit mode is left only
					// if it is still on: changeEditMode's own finish has left it already.
					actionMode = null;
					if (listAdapter.inEditMode()) {
						changeEditMode();
					}
				}
			};
		}
		return actionModeCallback;
	}
	
	protected void changeEditMode() {
		// The flag is toggled first, and the branch follows the new state.
		listAdapter.toogleEditMode();
		if (listAdapter.inEditMode()) {
			buttonAddCategory.setVisibility(View.VISIBLE);
			
			actionMode = getSherlockActivity().startActionMode(getActionModeCallback());
			actionMode.setTitle(R.string.fragment_RecipeMenuCategory_ViewAddCategory_ActionBarEdit_Title);
			
			// The action-mode close button is looked up first by ActionBarSherlock's own id, then
			// by the platform id. Its clicks are routed to onClick, which ends edit mode or saves
			// the form.
			View doneButton = getSherlockActivity().findViewById(R.id.abs__action_mode_close_button);
			if(doneButton == null) { //fall back to the native action mode close button
				doneButton = getSherlockActivity().findViewById(actionModeDoneButtonId);
			}
			doneButton.setOnClickListener(this);
		}
		else{
			if (actionMode != null) {
				actionMode.finish();
				// finish runs onDestroyActionMode, and the adapter is already out of edit mode at
				// that point, so the callback does not toggle again.
				actionMode = null;
			}
			buttonAddCategory.setVisibility(View.GONE);
		}
	}
	
	protected void loadCategories() {
		// Content stays hidden until one of the listener methods shows it again.
		setContentShown(false);
		final RecipeMenuData recipeMenuData = (RecipeMenuData) Factory.getRemoteData(RecipeMenuData.class);
		recipeMenuData.getData(new RecipeMenuData.OnDataListener() {
			@Override
			public void onData(ArrayList<Category> data) {
				// An empty or null result ends edit mode, because no rows remain to edit. finish
				// goes through onDestroyActionMode, which turns the adapter's edit flag off.
				if ((data == null || data.size() == 0) && actionMode != null) {
					actionMode.finish();
				}
				listAdapter.setItems(data);
				listAdapter.setContentFullyLoaded(true);
					
				setContentShown(true);
				
				//switch recipe list
				if (fragmentRecipeList != null && data != null && data.size() > 0) {
					showRecipeList(data.get(0).id);
				}
			}
			
			@Override
			public void onError() {
				// On failure, the empty-content state shows the loading-error text.
				setEmptyText(R.string.error_LoadingPage);
				setContentEmpty(true);
				setContentShown(true);
			}
		});
	}
	//endregion
	
	//region OnClickListener implementation
	@Override
	public void onClick(View clikView) {
		// The done button saves the form while the form is visible; otherwise it closes the action
		// mode, whose callback leaves edit mode.
		if (clikView.getId() == actionModeDoneButtonId || clikView.getId() == R.id.abs__action_mode_close_button) {
			if (isAddCategoryViewActive()) {
				addMenuCategoryView.saveCategory();
			}
			else {
				actionMode.finish();
			}
		}
		
		// Checked separately from the done-button test above; only the two add buttons open a
		// blank form.
		switch (clikView.getId()) {
		case R.id.buttonAddCategory:
		case R.id.buttonAddCategoryEmpty:
			addMenuCategoryView.newCategory();
			
			showAddMenuCategoryLayout();
			break;
		}
	}
	//endregion
	
	//region custom methods
	protected void showRecipeList(String categoryId) {
		Bundle fragmentSettings = new Bundle();
		fragmentSettings.putString(RecipeMenuRecipeListFragment.ARGUMENT_CATEGORY_ID, categoryId);
		
		// Without a recipe-list pane, the recipes open in a separate activity; with one, the
		// fragment is placed into the pane. Both receive the category id as an argument.
		if (fragmentRecipeList == null) {
			FragmentUtils.showFragmentActivity(getActivity(), RecipeMenuRecipeListFragment.class, fragmentSettings);
		}
		else {
			FragmentUtils.showFragment(getActivity(), R.id.fragmentRecipeList, RecipeMenuRecipeListFragment.class, fragmentSettings);
		}
	}
	//endregion
	
	//region lifecycle
	@Override
	public void onDestroy() {
		// Clearing the static reference lets the next getInstance build a new fragment.
		Application.getInstance().wakeLockRelease();
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		instance = null;
		super.onDestroy();
	}
	//endregion
	
	//region layout
	protected void showCategoryListLayout() {
		// The two layouts are kept mutually exclusive. Invalidating the menu reruns
		// onCreateOptionsMenu, which reads the new visibility through isAddCategoryViewActive.
		categoryAddLayout.setVisibility(View.GONE);
		categorylistLayout.setVisibility(View.VISIBLE);
		
		getSherlockActivity().invalidateOptionsMenu();
	}
	
	protected void showAddMenuCategoryLayout() {
		categoryAddLayout.setVisibility(View.VISIBLE);
		categorylistLayout.setVisibility(View.GONE);
		
		getSherlockActivity().invalidateOptionsMenu();
	}
	
	//endregion
	
	//region childs
	protected class CategoryListAdapter
			extends ListAdapter {
		protected Boolean isEditMode = false;
		
		public CategoryListAdapter(Context ctx) {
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
			// Each new row stores its holder as the view tag, and fillContentView reads the holder
			// back from recycled views.
			View v = inflater.inflate(R.layout.recipemenu_categorylist_item, null);
			CategoryListItemHolder itemHolder = new CategoryListItemHolder(this, v);
			v.setTag(itemHolder);
			
			return v;
		}
		
		@Override
		protected View fillContentView(int position, View convertView, Object category) {
			CategoryListItemHolder itemHolder = (CategoryListItemHolder) convertView.getTag();
			itemHolder.fill(position, this.ctx, (Category) category, this.isEditMode);
			
			return convertView;
		}
		
		/**
		 * Prepending is a no-op for this list; categories only arrive through setItems.
		 */
		@Override
		public void prependItems(ArrayList<? extends Object> items) {
		}
		
		@Override
		public void prependItem(Object item) {
		}
	}
	
	/**
	 * Caches a row's child views and remembers the category last filled into it. Because fill
	 * overwrites that category, the edit button always opens the form for the row's current
	 * content, even after the view is recycled.
	 */
	public class CategoryListItemHolder {
		
		protected TextView titleText;
		protected TextView descriptionText;
		protected ImageView buttonEdit;
		
		protected CategoryListAdapter adapter;
		
		protected int position;
		protected Boolean isEditMode = false;
		protected Category category;
		
		public CategoryListItemHolder(CategoryListAdapter adapter, View v) {
			this.adapter = adapter;
			
			titleText = (TextView) v.findViewById(R.id.titleText);
			descriptionText = (TextView) v.findViewById(R.id.descriptionText);
			buttonEdit = (ImageView) v.findViewById(R.id.buttonEdit);
			
			buttonEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addMenuCategoryView.setCategory(category);
					showAddMenuCategoryLayout();
				}
			});
		}
		
		public void fill(int position, Context ctx, Category category, Boolean isEditMode) {
			this.position = position;
			this.isEditMode = isEditMode;
			this.category = category;
			
			titleText.setText(category.title);
			setDescription(category.description);
			
			updatelayout();
		}
		
		protected void updatelayout() {
			if (isEditMode) {
				buttonEdit.setVisibility(View.VISIBLE);
			}
			else {
				buttonEdit.setVisibility(View.GONE);
			}
		}
		
		protected void setDescription(String description) {
			// A null or empty description hides the text view, so the row takes only the title's
			// height.
			if (description != null && description.length() > 0) {
				descriptionText.setText(description);
				descriptionText.setVisibility(View.VISIBLE);
			}
			else {
				descriptionText.setVisibility(View.GONE);
			}
		}
	}
	//endregion
	
}
