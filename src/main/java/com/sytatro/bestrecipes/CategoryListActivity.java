/*
 * Shows recipe categories as a two-level expandable list and opens the recipe list for the chosen
 * category and subcategory. onCreate shows a progress dialog and builds the list adapter on a
 * worker thread from the database's category cursor. It then posts the adapter to the UI thread
 * through a Handler created on that thread, where the list is attached and the dialog closed.
 * CategoryListAdapter caches the built adapter and answers the id and name lookups used by the
 * click listeners, so those lookups need the adapter to be built first. A synthetic all-categories
 * group with id 0 leads the list, and every group that has subcategories gets a leading "all"
 * child with id 0.
 */
package com.sytatro.bestrecipes;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CategoryListActivity extends AbstractActivity {

    /**
     * This value is sent as subCategoryId, and as the id of the leading group, to mean the
     * selection is not narrowed to a single category.
     */
    public static int ALL_CATEGORY_ID = 0;

    protected ExpandableListView categoryListView;
    protected CategoryListAdapter listAdapter;
    /**
     * -1 means no group has been expanded yet; after that it holds the one group that is kept
     * open.
     */
    protected int lastExpandedGroupId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.categorylist_activity,
                R.string.categoryListActivityTitle, "typeLinear");
        getGaTracker().trackPageView("/categoryListActivity");
        categoryListView = (ExpandableListView) findViewById(R.id.categoryListView);
        listAdapter = new CategoryListAdapter(this);
        categoryListView.setGroupIndicator(null);

        Application.getInstance().showProgressDialog(this);

        // The Handler is created on the UI thread so that posted runnables run there, because only
        // that thread may touch the views while the worker walks the cursor.
        final Handler mHandler = new Handler();
        Runnable loadCategoryAdapter = new Runnable() {
            public void run() {
                try {
                    // This is the slow part: querying and scanning the category cursor happens
                    // here, off the UI thread.
                    final SimpleExpandableListAdapter adapter = listAdapter
                            .getAdapter();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // enter data to UI
                            categoryListView.setAdapter(adapter);
                            Application.getInstance().hideProgressDialog();
                        }
                    });
                } catch (Exception ex) {
                }
            }
        };
        Thread thread = new Thread(loadCategoryAdapter);
        thread.start();

        categoryListView
                .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                    @Override
                    public boolean onChildClick(ExpandableListView parent,
                            View v, int groupPosition, int childPosition,
                            long id) {
                        // Both ids are passed as strings. For the leading "all" child the
                        // subcategory id is "0", so the recipe list gets the parent category with
                        // no subcategory. Returning false keeps the default click handling.
                        goToRecipeListActivity(
                                listAdapter.getCategoryId(groupPosition),
                                listAdapter.getSubCategoryId(groupPosition,
                                        childPosition),
                                listAdapter.getCategoryName(groupPosition),
                                listAdapter.getSubCategoryName(groupPosition,
                                        childPosition));
                        return false;
                    }
                });

        categoryListView
                .setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                    @Override
                    public boolean onGroupClick(ExpandableListView varentView,
                            View v, int groupPosition, long id) {

                        // A group without children opens the recipe list directly with subcategory
                        // "0". This covers the leading all-categories group and any top-level
                        // category that has no subcategories. Groups with children fall through
                        // and expand as usual.
                        if (listAdapter.getAdapter().getChildrenCount(
                                groupPosition) == 0) {
                            goToRecipeListActivity(listAdapter
                                    .getCategoryId(groupPosition), String
                                    .valueOf(ALL_CATEGORY_ID), listAdapter
                                    .getCategoryName(groupPosition),
                                    getResources()
                                            .getString(
                                                    R.string.categoryListAllCategoriesName));

                            return false;
                        }
                        return false;
                    }
                });

        categoryListView
                .setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

                    @Override
                    public void onGroupExpand(int groupPosition) {

                        // Collapsing the previously expanded group keeps at most one group open;
                        // expanding the same group again changes nothing.
                        if (lastExpandedGroupId != groupPosition) {
                            categoryListView
                                    .collapseGroup(lastExpandedGroupId);
                            lastExpandedGroupId = groupPosition;
                        }

                    }

                });
    }

    /**
     * Passes the selection as four string extras, so the receiving screen has to read these same
     * keys.
     */
    protected void goToRecipeListActivity(String categoryId,
            String subCategoryId, String categoryName, String subCatgegoryName) {
        Intent intent = new Intent(this, RecipeListActivity.class);
        intent.putExtra("categoryId", categoryId);
        intent.putExtra("subCategoryId", subCategoryId);
        intent.putExtra("categoryName", categoryName);
        intent.putExtra("subCategoryName", subCatgegoryName);
        startActivity(intent);
    }

    /**
     * Builds and holds a SimpleExpandableListAdapter from the categories cursor; every group and
     * child is a map of strings keyed by the ATTR_ constants.
     */
    public class CategoryListAdapter {

        /**
         * Built once, lazily, by getAdapter; the lookup getters read this field directly.
         */
        protected SimpleExpandableListAdapter adapter;
        protected Context ctx;
        static final String ATTR_CATEGORY_NAME = "categoryName";
        static final String ATTR_CATEGORY_ID = "categoryId";
        static final String ATTR_PARENT_CATEGORY_ID = "parentCategoryId";
        static final String ATTR_SUBCATEGORY_NAME = "subCategoryName";
        static final String ATTR_SUBCATEGORY_ID = "subCategoryId";

        public CategoryListAdapter(Context _ctx) {
            ctx = _ctx;
        }

        /**
         * Returns the cached adapter or builds it in two passes. The first pass keeps rows whose
         * ParentCategory_ID is 0 as groups, and the second rescans the whole cursor for each group
         * to collect its children. An empty cursor returns null and leaves the field unset, so the
         * next call queries the database again.
         */
        public SimpleExpandableListAdapter getAdapter() {
            if (adapter == null) {
                Cursor cr = Application.getInstance().getDB().getCategories();

                if (!cr.moveToFirst()) {
                    cr.close();
                    return null;
                }

                // Maps each top-level category id to its countInCategory, kept as text for the
                // label of the "all" child.
                Map<Integer, String> categoriesCount = new HashMap<Integer, String>();

                ArrayList<Map<String, String>> categoryData = new ArrayList<Map<String, String>>();
                ArrayList<ArrayList<Map<String, String>>> subCategoryData = new ArrayList<ArrayList<Map<String, String>>>();

                // Index 0 holds the synthetic all-categories group, whose child list is empty;
                // that is why a click on it goes straight to the recipe list.
                categoryData.add(
                        0,
                        getHasMap(
                                ctx.getResources()
                                        .getString(
                                                R.string.categoryListAllCategoriesName),
                                String.valueOf(ALL_CATEGORY_ID),
                                String.valueOf(ALL_CATEGORY_ID)));
                subCategoryData.add(0, new ArrayList<Map<String, String>>());

                // Every iteration moves ahead exactly one row, so each row from the first onward
                // is visited once.
                for (int ind = 0; ind < cr.getCount(); ind++) {
                    int parentCategoryId = cr.getInt(cr
                            .getColumnIndex("ParentCategory_ID"));

                    if (parentCategoryId == 0) {
                        categoryData.add(getHasMap(cr));
                        categoriesCount.put(
                                cr.getInt(cr
                                        .getColumnIndex("CookBookCategory_ID")),
                                cr.getString(cr
                                        .getColumnIndex("countInCategory")));
                        cr.moveToNext();
                    } else {
                        cr.moveToNext();
                    }
                }

                String[] from = { ATTR_CATEGORY_NAME };
                int[] to = { R.id.categoryText };

                // Starting at 1 skips the synthetic group while keeping subCategoryData aligned
                // index by index with categoryData.
                for (int ind = 1; ind < categoryData.size(); ind++) {
                    Map<String, String> item = categoryData.get(ind);
                    int mainParentId = Integer.parseInt(item
                            .get(ATTR_CATEGORY_ID));
                    // The cursor is rewound here, so every group costs a full scan of all rows.
                    cr.moveToFirst();

                    ArrayList<Map<String, String>> subCategoryItem = new ArrayList<Map<String, String>>();

                    for (int indSubCategory = 0; indSubCategory < cr.getCount(); indSubCategory++) {
                        int subCategoryPartId = cr.getInt(cr
                                .getColumnIndex("ParentCategory_ID"));

                        if (mainParentId == subCategoryPartId) {
                            subCategoryItem.add(getHasMap(cr));
                            cr.moveToNext();
                        } else {
                            cr.moveToNext();
                        }
                    }

                    // For example, a group with id 5, countInCategory "12" and children A and B
                    // ends up with the all-categories label plus " (12)", then A, then B. The
                    // added child has id 0 and parent id 5. A group with no children keeps an
                    // empty list.
                    if (subCategoryItem.size() > 0)
                        subCategoryItem
                                .add(0,
                                        getHasMap(
                                                ctx.getResources()
                                                        .getString(
                                                                R.string.categoryListAllCategoriesName)
                                                        + " ("
                                                        + categoriesCount
                                                                .get(mainParentId)
                                                        + ")",
                                                String.valueOf(ALL_CATEGORY_ID),
                                                String.valueOf(mainParentId)));

                    subCategoryData.add(subCategoryItem);
                }

                String[] subCategorySimpleAdapterFrom = { ATTR_CATEGORY_NAME };

                int[] subCategorySimpleAdapterTo = { R.id.text1 };
                // The cursor is closed only after both passes, because the second pass rewinds it
                // for every group.
                cr.close();
                adapter = new ExpandableListAdapter(ctx, categoryData,
                        R.layout.category_item, from, to, subCategoryData,
                        R.layout.subcategory_item, subCategorySimpleAdapterFrom,
                        subCategorySimpleAdapterTo);
            }

            return adapter;
        }

        /**
         * For example, Title "Soups" with countInCategory 0 and countInSubCategory 7 gives "Soups
         * (7)"; with a positive countInCategory the title is used unchanged.
         */
        protected Map<String, String> getHasMap(Cursor cr) {
            String catName = cr.getString(cr.getColumnIndex("Title"));
            int countInCategory = cr.getInt(cr
                    .getColumnIndex("countInCategory"));
            int countInSubCategory = cr.getInt(cr
                    .getColumnIndex("countInSubCategory"));
            if (countInCategory <= 0) {
                catName += " (" + String.valueOf(countInSubCategory) + ")";
            }

            return getHasMap(catName,
                    cr.getString(cr.getColumnIndex("CookBookCategory_ID")),
                    cr.getString(cr.getColumnIndex("ParentCategory_ID")));
        }

        protected Map<String, String> getHasMap(String categoryName,
                String categoryId, String parentCategoryId) {
            Map<String, String> item = new HashMap<String, String>();
            item.put(ATTR_CATEGORY_NAME, categoryName);
            item.put(ATTR_CATEGORY_ID, categoryId);
            item.put(ATTR_PARENT_CATEGORY_ID, parentCategoryId);
            return item;
        }

        /**
         * These lookups read the adapter field instead of calling getAdapter, and cast the results
         * back to the maps built above, so they require getAdapter to have already succeeded.
         */
        public String getCategoryName(int groupPos) {
            Map<String, String> group = (Map<String, String>) adapter
                    .getGroup(groupPos);
            return group.get(ATTR_CATEGORY_NAME);
        }

        public String getCategoryId(int groupPos) {
            Map<String, String> group = (Map<String, String>) adapter
                    .getGroup(groupPos);
            return group.get(ATTR_CATEGORY_ID);
        }

        public String getSubCategoryName(int groupPos, int childPos) {
            Map<String, String> child = (Map<String, String>) adapter.getChild(
                    groupPos, childPos);
            return child.get(ATTR_CATEGORY_NAME);
        }

        /**
         * Returns "0" for the leading "all" child of a group.
         */
        public String getSubCategoryId(int groupPos, int childPos) {
            Map<String, String> child = (Map<String, String>) adapter.getChild(
                    groupPos, childPos);
            return child.get(ATTR_CATEGORY_ID);
        }

        /**
         * Sets each group row's background according to whether the group is expanded, after the
         * super call has filled the row from the group map.
         */
        public class ExpandableListAdapter extends SimpleExpandableListAdapter {

            public ExpandableListAdapter(Context ctx,
                    ArrayList categoryData, int groupLayout, String[] groupFrom, int[] groupTo,
                    ArrayList subCategoryData, int childLayout, String[] childFrom,
                    int[] childTo) {
                super(ctx, categoryData, groupLayout, groupFrom, groupTo, subCategoryData,
                        childLayout, childFrom, childTo);
            }

            @Override
            public View getGroupView(int theGroupPosition, boolean isExpanded,
                    View theConvertView, ViewGroup theParent) {
                View view = super.getGroupView(theGroupPosition, isExpanded,
                        theConvertView, theParent);
                // Both branches set a background because a recycled row may still carry the other
                // state.
                if (isExpanded)
                    view.setBackgroundResource(R.drawable.category_expanded);
                else
                    view.setBackgroundResource(R.drawable.category_normalstate);
                return view;
            }
        }
    }
}
