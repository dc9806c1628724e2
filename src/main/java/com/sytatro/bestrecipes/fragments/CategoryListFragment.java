/*
 * Shows recipe categories as a two-level expandable list and opens a recipe list for the category
 * or subcategory the user picks. When the activity is created, the fragment builds the list
 * adapter from the category cursor on a background thread and attaches it on the UI thread through
 * a Handler. The click listeners then read ids and names back out of that cached adapter through
 * CategoryListAdapter's accessors. Group 0 is a synthetic all-categories entry, and each group
 * with subcategories gets a leading entry that covers the whole category. showRecipeList packs the
 * chosen ids and names into a Bundle and shows RecipeListFragment, either in the layout's recipe
 * pane or, when the layout has none, through FragmentUtils.showFragmentActivity.
 */
package com.sytatro.bestrecipes.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes2.utils.FragmentUtils;
import com.sytatro.bestrecipes2.utils.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CategoryListFragment extends AbstractFragment {
	/**
	 * Serves two roles: the list position of the synthetic first group, and the id string "0"
	 * passed as the subcategory id when a whole category is requested.
	 */
	public static int ALL_CATEGORY_ID = 0;
	
	protected View 					fragmentView;
	/**
	 * Null when the inflated layout has no recipe pane; showRecipeList and the auto-open after
	 * loading both branch on this.
	 */
	protected View 					fragmentRecipeList;
	protected ExpandableListView 	categoryListView;
	protected CategoryListAdapter	listAdapter;
	/**
	 * Position of the group that is currently expanded, so the expand listener can collapse it; -1
	 * means no group has been expanded yet.
	 */
	protected int 					lastExpandedGroupId = -1;
	/**
	 * Cleared in onDestroy so the next getInstance call creates a fresh fragment instead of
	 * returning a destroyed one.
	 */
	private static CategoryListFragment instance=null;

	/**
	 * Lazily creates one shared instance and returns it on every later call until it is destroyed.
	 */
	public static CategoryListFragment getInstance() {
        if (instance == null) {
            instance = new CategoryListFragment();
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
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public boolean onBackPressed(){
		return super.onBackPressed();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only finds and stores the views here; they are installed later by setContentView in
		// onActivityCreated.
		fragmentView 			= inflater.inflate(R.layout.fragment_categorylist, null);
		fragmentRecipeList 		= fragmentView.findViewById(R.id.fragmentRecipeList);
		categoryListView	    = (ExpandableListView)fragmentView.findViewById(R.id.categoryListView);

		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	protected void restoreSavedInstanceState(Bundle savedInstanceState){
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(fragmentView);
		this.getSherlockActivity().getSupportActionBar().setTitle(R.string.categoryListActivityTitle);
		Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "categoryListFragment", "", "", 1L);
		
		// Each call makes a new wrapper, so the adapter cache lives only as long as this wrapper
		// and a recreated activity queries the database again.
		listAdapter = new CategoryListAdapter(getActivity());
		categoryListView.setGroupIndicator(null);
		
		// The Handler is created on the thread running onActivityCreated, so the runnables posted
		// to it from the worker run back on that thread, where views may be touched.
		final Handler handler = new Handler();
		
		// Build the adapter off the UI thread, then attach it on the UI thread
		Runnable loadCategoryAdapter = new Runnable(){
			@Override
			public void run() {
				try {
					// Runs the category query on the worker thread; returns null when the category
					// table has no rows.
					final SimpleExpandableListAdapter adapter = listAdapter.getAdapter();
					
					handler.post(new Runnable(){
						@Override
						public void run() {
							// The query can finish after the fragment has been detached, and
							// touching views or resources at that point would fail.
							if(getActivity() == null || !isAdded())
								return;
							
							categoryListView.setAdapter(adapter);							
							setContentShown(true);
							
							// A non-null recipe pane means a two-pane layout, so the first group
							// is opened right away; group position 0 is the synthetic "all" group.
							// An empty category table gives no adapter and no group to open.
							if(fragmentRecipeList != null && adapter != null){
								int groupPosition = ALL_CATEGORY_ID;
								showRecipeList(listAdapter.getCategoryId(groupPosition), String.valueOf(ALL_CATEGORY_ID),
									     		   listAdapter.getCategoryName(groupPosition), getResources().getString(R.string.categoryListAllCategoriesName));
							}
						}
					});				
					
				} catch (Exception e) {
					
				}
			}
		};
		
		Thread thread = new Thread(loadCategoryAdapter);
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
		
		categoryListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			 
			 @Override
        	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				 // For the leading all entry of a group, the child id is "0" and the category id
				 // is the group's own, so the recipe list covers the whole category.
				 showRecipeList(listAdapter.getCategoryId(groupPosition), listAdapter.getSubCategoryId(groupPosition, childPosition),
			     		   listAdapter.getCategoryName(groupPosition), listAdapter.getSubCategoryName(groupPosition, childPosition)
                 );
				
                // Returning false leaves the click unconsumed, so the list view's default handling
                // still runs.
                return false;
            }
        });
        
        categoryListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            	// getAdapter returns the cached adapter once it is built, so this does not query
            	// the database on every click.
            	SimpleExpandableListAdapter adapter = listAdapter.getAdapter();
                // A group without children cannot expand to offer a choice, so its click opens the
                // whole category directly; groups with children only expand.
                if(adapter.getChildrenCount(groupPosition) == 0){
                	showRecipeList(listAdapter.getCategoryId(groupPosition), String.valueOf(ALL_CATEGORY_ID),
                    		   listAdapter.getCategoryName(groupPosition), getResources().getString(R.string.categoryListAllCategoriesName));
                }
                // Returning false lets the list view expand or collapse the group as usual.
                return false;
            }
        });
        
        // Keep only one group expanded at a time
        categoryListView.setOnGroupExpandListener( new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Re-expanding the same group skips the collapse, which would otherwise close the
                // group that was just opened.
                if( lastExpandedGroupId != groupPosition ) {
                	categoryListView.collapseGroup(lastExpandedGroupId);
                    lastExpandedGroupId = groupPosition;
                }
            }
        });
        
        restoreSavedInstanceState(savedInstanceState);
	}
	
	@Override
	public void onClick(View clikView) {
		clikView.getId();
	}
	
	/**
	 * The four Bundle keys match the ATTR_ names used in the adapter maps, and RecipeListFragment
	 * receives them as its settings.
	 */
	protected void showRecipeList(String categoryId, String subCategoryId, String categoryName, String subCategoryName){
		Bundle fragmentSettings = new Bundle();
		fragmentSettings.putString("categoryId", categoryId);
		fragmentSettings.putString("subCategoryId", subCategoryId);
		fragmentSettings.putString("categoryName", categoryName);
		fragmentSettings.putString("subCategoryName", subCategoryName);

		// With no recipe pane, the settings go to showFragmentActivity; otherwise they go to
		// showFragment with the pane's id as the target container.
		if(fragmentRecipeList == null)
			FragmentUtils.showFragmentActivity(getActivity(), RecipeListFragment.class, fragmentSettings);
		else
			FragmentUtils.showFragment(getActivity(), R.id.fragmentRecipeList, RecipeListFragment.class, fragmentSettings);
	}
	
	@Override
	public void onDestroy(){
		// Besides releasing the wake lock, this clears the image loader's memory cache and
		// requests garbage collection, so the teardown frees more than this fragment's own state.
		Application.getInstance().wakeLockRelease();
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		instance = null;
		
		super.onDestroy();
	}
	
	/**
	 * Turns the category cursor into group and child lists of string maps and caches the resulting
	 * adapter; the four accessors read from that cache, so they need getAdapter to have returned
	 * non-null first.
	 */
	public class CategoryListAdapter {
		protected Context ctx;
		protected SimpleExpandableListAdapter	adapter;
		
		public static final String ATTR_CATEGORY_NAME			= "categoryName";
		public static final String ATTR_CATEGORY_ID				= "categoryId";
	    public static final String ATTR_SUBCATEGORY_NAME 		= "subCategoryName";
	    public static final String ATTR_SUBCATEGORY_ID 			= "subCategoryId";
	    public static final String ATTR_PARENT_CATEGORY_ID 		= "parentCategoryId";
		
		public CategoryListAdapter(Context _ctx) {
			ctx = _ctx;
		}
		
		/**
		 * Returns a new empty list on each call; neither argument is read.
		 */
		protected ArrayList<Map<String, String>> createSubCategoryItem(int categoryId, Map<Integer, String> categoriesCount){
			ArrayList<Map<String, String>> subCategoryItem = new ArrayList<Map<String, String>>();
			
			return subCategoryItem;
		}
		
		public SimpleExpandableListAdapter getAdapter(){
			// The adapter is built once per wrapper; later calls return the cached instance
			// without touching the database.
			if(adapter == null){
				Cursor cr = Application.getInstance().getDB().getCategories();
		        // Closing the cursor before returning null keeps an empty table from leaking it;
		        // callers treat null as nothing to show.
		        if(!cr.moveToFirst()){
		        	cr.close();
		            return null;
		        }
		        
		        ArrayList categoryData = new ArrayList();
		        ArrayList subCategoryData = new ArrayList();

		        Map<String, ArrayList<Map<String, String>>> mapItem = new HashMap<String, ArrayList<Map<String, String>>>();
		        ArrayList<Map<String, String>> subCategoryItem;
		       
		        Map<Integer, String> categoriesCount = new HashMap<Integer, String>();
		        
		        // Inserted first, so the synthetic entry is always group position 0; its own id
		        // and its parent id are both "0".
		        categoryData.add(0, getHasMap(ctx.getResources().getString(R.string.categoryListAllCategoriesName), String.valueOf(ALL_CATEGORY_ID), String.valueOf(ALL_CATEGORY_ID)));
		        // Gives the synthetic group an empty child list, so the second loop finds a list
		        // for it and adds no all entry.
		        mapItem.put("0", new ArrayList<Map<String, String>>() );

		        int parentId;
		        
		        // Walks all getCount rows from the row moveToFirst selected, advancing at the
		        // bottom of the body; i only counts the rows.
		        for(int i = 1; i <= cr.getCount(); i++){
		        	parentId = cr.getInt(cr.getColumnIndex("ParentCategory_ID"));
		        	Log.d("CAT", "CatName: " + cr.getString(cr.getColumnIndex("Title")) + "  " + parentId);
		        	
		        	// A non-zero parent id marks a subcategory, which is appended to its parent's
		        	// child list; a zero parent id marks a top-level category, which becomes a
		        	// group.
		        	if(parentId != 0){
		        		if(mapItem.containsKey(String.valueOf(parentId)))
		        			subCategoryItem = mapItem.get(String.valueOf(parentId));
		        		else
		        			subCategoryItem = createSubCategoryItem(cr.getInt(cr.getColumnIndex("CookBookCategory_ID")), categoriesCount);
		        		
		        		subCategoryItem.add(getHasMap(cr));
		        		mapItem.put(String.valueOf(parentId), subCategoryItem);
		        	}else{
		        		// Remembers the category's raw count text by id, for the label of its
		        		// leading all entry in the second loop.
		        		categoriesCount.put(cr.getInt(cr.getColumnIndex("CookBookCategory_ID")), cr.getString(cr.getColumnIndex("countInCategory")));
		        		categoryData.add(getHasMap(cr));
		        		
		        		// Each group gets a child list under its id string, so the second loop's
		        		// lookup by group id finds a list.
		        		mapItem.put(cr.getString(cr.getColumnIndex("CookBookCategory_ID")), createSubCategoryItem(cr.getInt(cr.getColumnIndex("CookBookCategory_ID")), categoriesCount));
		        	}
		        	
		        	cr.moveToNext();
		        }	
		        
		        cr.close();
		        
		        // Groups with subcategories get a leading "all" entry with the category's count
		        for(int i = 0; i < categoryData.size(); i++){
		        	// Walks groups in display order, so subCategoryData ends up index-aligned with
		        	// categoryData, as SimpleExpandableListAdapter pairs child lists with groups
		        	// by position.
		        	int categoryId = Integer.parseInt(((Map<String, String>)categoryData.get(i)).get(ATTR_CATEGORY_ID));
		        	
		        	subCategoryItem = mapItem.get(String.valueOf(categoryId));
		        	// Example: category 5 with countInCategory "12" and two subcategories gets the
		        	// children [all-categories text + " (12)", first subcategory, second
		        	// subcategory]; the leading child carries id "0" and parent id "5".
		        	if(subCategoryItem.size() > 0)
		        		subCategoryItem.add(0, getHasMap(ctx.getResources().getString(R.string.categoryListAllCategoriesName) + " (" + String.valueOf(categoriesCount.get(categoryId)) + ")", String.valueOf(ALL_CATEGORY_ID), String.valueOf(categoryId)));

		        	subCategoryData.add(subCategoryItem);
		        }
		        
				// Only the name key is bound, into R.id.categoryText for groups and R.id.text1 for
				// children; ids stay in the maps for the click handlers.
				String[] categoryFrom 		= { ATTR_CATEGORY_NAME };
				int[] categoryTo 			= {R.id.categoryText};
				
				String subCategoryFrom[] 	= { ATTR_CATEGORY_NAME };
			    int subCategoryTo[] 		= {R.id.text1};
		 
			    adapter = new ExpandableListAdapter(
						          ctx,
						          categoryData,
						          R.layout.category_item,
						          categoryFrom,
						          categoryTo,						         
						          
						          subCategoryData,
						          R.layout.subcategory_item,
						          subCategoryFrom,
						          subCategoryTo
						       );	
			}	
			
			return adapter;
		}
		
		protected Map<String, String> getHasMap(Cursor cr){
			String title = cr.getString(cr.getColumnIndex("Title")); 
        	int countInCategory = cr.getInt(cr.getColumnIndex("countInCategory")); 
        	int countInSubCategory = cr.getInt(cr.getColumnIndex("countInSubCategory"));

        	// Example: a row titled Stews with countInCategory 0 and countInSubCategory 4 is
        	// labelled "Stews (4)"; a row with a positive countInCategory keeps its plain title.
        	if(countInCategory <= 0)
        		title = title + " (" + String.valueOf(countInSubCategory) + ")"; 
			
			// Reads the id and parent id as strings from the row the cursor is currently on, so
			// the caller must not have moved the cursor past it.
			return getHasMap(title, cr.getString(cr.getColumnIndex("CookBookCategory_ID")), cr.getString(cr.getColumnIndex("ParentCategory_ID")));
		}
		
		protected Map<String, String> getHasMap(String categoryName, String categoryId, String parentCategoryId){
			Map<String, String> hasMap = new HashMap<String, String>();
			hasMap.put(ATTR_CATEGORY_NAME,  categoryName);
			hasMap.put(ATTR_CATEGORY_ID,  	categoryId);
			hasMap.put(ATTR_PARENT_CATEGORY_ID,  parentCategoryId);
			
			return hasMap;
		}
		
		public String getCategoryName(int groupPos){
			// Casts to the map type that getHasMap puts into the group list.
			return ((Map<String, String>)adapter.getGroup(groupPos)).get(ATTR_CATEGORY_NAME);
		}
		
		public String getCategoryId(int groupPos){
			return ((Map<String, String>)adapter.getGroup(groupPos)).get(ATTR_CATEGORY_ID);
		}
		
		public String getSubCategoryName(int groupPos, int childPos){
			return ((Map<String, String>)adapter.getChild(groupPos, childPos)).get(ATTR_CATEGORY_NAME);
		}
		
		public String getSubCategoryId(int groupPos, int childPos){
			return ((Map<String, String>)adapter.getChild(groupPos, childPos)).get(ATTR_CATEGORY_ID);
		}
		
		public class ExpandableListAdapter extends SimpleExpandableListAdapter
		{ 
		  public ExpandableListAdapter(Context ctx,
				  					ArrayList groupData,
				  					int gLayout,
				  					String[] gFrom,
				  					int[] gTo,
				  					ArrayList childData,
				  					int cLayout,
				  					String[] cFrom,
				  					int[] cTo)			                  
		   {
			super(ctx, groupData, gLayout, gFrom, gTo, childData, cLayout, cFrom, cTo);
		   }
		  
		  /**
		   * Adds an expanded or collapsed background to the group row.
		   */
		  @Override
		  public View getGroupView( final int theGroupPosition, boolean isExpanded, View theConvertView, 
		                            ViewGroup theParent ) 
		                            {
		                                View v = super.getGroupView(theGroupPosition, isExpanded, theConvertView,
		                                                            theParent);
		                                // Both branches set a background because row views are
		                                // recycled, and a reused view would otherwise keep the
		                                // background from its previous position.
		                                if(isExpanded){
		                                    v.setBackgroundResource(R.drawable.category_expanded);
		                                }
		                                else{
		                                	v.setBackgroundResource(R.drawable.category_normalstate);
		                                }
		                                
		                                return v;
		                            }
		}
	}
}
