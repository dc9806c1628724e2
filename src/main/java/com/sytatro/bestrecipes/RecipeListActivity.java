/*
 * Shows recipes page by page, either those matching a search text or those in a category and
 * subcategory, ordered by a field and direction the user picks in SelectOrderDialog. onCreate
 * reads the intent to choose search or category mode and sets the headings, then calls
 * loadRecipes. loadRecipes shows a progress dialog and queries the database for PAGE_LIMIT rows
 * starting at recipeOffset. loadRecipesInListView switches between the list and the empty message,
 * advances the offset and passes the cursor to RecipeListAdapter, which closes it, hides the
 * progress dialog and, from its footer row, calls loadRecipes again for the next page. A new order
 * from the dialog clears the adapter and restarts at offset zero.
 */
package com.sytatro.bestrecipes;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytatro.bestrecipes.dialogs.SelectOrderDialog;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.json.JSONObject;

public class RecipeListActivity extends AbstractActivity implements View.OnClickListener{
	protected TextView categoryTitle;
	protected TextView subCategoryTitle;
	protected TextView orderTypeTextView;
	protected ListView recipeListView;
	protected TextView recipeListIsEmpty;
	protected ImageView orderTypeAscending;
    protected ImageView orderTypeDescending;
	protected String categoryId;
	protected String subCategoryId;
	protected Cursor cursor;
	/**
	 * Row offset of the next page; it grows by PAGE_LIMIT after each non-empty page and goes back
	 * to 0 when the order changes.
	 */
	protected int recipeOffset;
	/**
	 * The default order is newest first; both order values are replaced by what SelectOrderDialog
	 * returns.
	 */
	protected String orderField="PublishDate";
	protected String orderType="DESC";
	protected String searchText;
	/**
	 * Chooses which query loadRecipes runs and which empty-list text is shown.
	 */
	protected Boolean fromSearch;
	/**
	 * Category whose list gets its own page title in onCreate.
	 */
	public static final int INTROSTING_CATEGORY_ID=12;
	/**
	 * Rows per database page; the adapter's footer also uses it to decide whether another page may
	 * exist.
	 */
	public static final int PAGE_LIMIT=100;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.layout.recipelist_activity,R.string.recipeListActivityTitle,"typeLinear",false);
        getGaTracker().trackPageView("/recipeListActivity");
        categoryTitle=(TextView) findViewById(R.id.categoryTitle);
    	subCategoryTitle=(TextView) findViewById(R.id.subCategoryTitle);
    	orderTypeTextView=(TextView) findViewById(R.id.orderTypeTextView);
    	recipeListView=(ListView) findViewById(R.id.recipeListView);
    	recipeListView.setAdapter(new RecipeListAdapter(RecipeListActivity.this));
    	orderTypeAscending = (ImageView) findViewById(R.id.orderTypeAscending);
        orderTypeDescending = (ImageView) findViewById(R.id.orderTypeDescending);
    	recipeListIsEmpty=(TextView) findViewById(R.id.recipeListIsEmpty);
    	
    	recipeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer row has no object, so getItem returns null and getInt throws; an ad
				// row has no recipe id, so getInt throws too; both end in the catch and open
				// nothing.
				JSONObject item = ((RecipeListAdapter)parent.getAdapter()).getItem(position);
				try{
		    		int recipeId=item.getInt(RecipeListAdapter.FIELD_RECIPE_ID);
		    		goToRecipeInfoActivity(recipeId);
		    	}catch(Exception ex){
		    		System.out.print("RecipeId not found.");
		    	}
			}		
    	});
    	
    	recipeOffset=0;
    	Intent intent=getIntent();
    	// Search mode is chosen only when the fromSearch extra is true; any other launch is
    	// treated as a category list.
    	if(intent.getBooleanExtra("fromSearch", false)){
    		fromSearch=true;
    		categoryId=intent.getStringExtra("categoryId"); 
    		subCategoryId=intent.getStringExtra("subCategoryId");	    		
    		pageView.setPageTitle(R.string.recipeListActivityTitle);
    		searchText=intent.getStringExtra("searchText");
    		categoryTitle.setText(getResources().getString(R.string.recipeListSearchTitle));
    		subCategoryTitle.setText(searchText);
    		GoogleAnalyticsTracker.getInstance().trackEvent("search", searchText, "", 1);
    	}else{
    		fromSearch=false;
    		categoryId=intent.getStringExtra("categoryId"); 
    		subCategoryId=intent.getStringExtra("subCategoryId");
    		// categoryId must hold a decimal integer here, or parseInt throws and onCreate fails.
    		if(Integer.parseInt(categoryId)==INTROSTING_CATEGORY_ID){
    			pageView.setPageTitle(R.string.recipeListIntrostingActivityTitle);
    		}
    		categoryTitle.setText(intent.getStringExtra("categoryName"));
    		subCategoryTitle.setText(intent.getStringExtra("subCategoryName"));
    		GoogleAnalyticsTracker.getInstance().trackEvent("category",intent.getStringExtra("categoryName")+" "+intent.getStringExtra("subCategoryName"), "", 1);
    	}
    	// The labels show the default order before the first page is requested.
    	updateOrderByText();
    	loadRecipes();
    }
    
    public void updateOrderByText(){
    	
    	if("Title".equals(orderField)){
    		orderTypeTextView.setText(getResources().getString(R.string.orderTypeByTitleText));
    	}else if("PublishDate".equals(orderField)){
    		orderTypeTextView.setText(getResources().getString(R.string.orderTypeByPublishDateText));
    	}else if("VotesCount".equals(orderField)){
    		orderTypeTextView.setText(getResources().getString(R.string.orderTypeByVotesCountText));
    	}else{
    		// Any field other than the three named ones, including null, falls to the rating
    		// label.
    		orderTypeTextView.setText(getResources().getString(R.string.orderTypeByRatingText));
    	}
    	
    	// Only the exact string ASC shows the ascending arrow; anything else shows the descending
    	// one, and the other arrow is hidden in both cases.
    	if("ASC".equals(orderType)){
    		orderTypeAscending.setVisibility(View.VISIBLE);
            orderTypeDescending.setVisibility(View.GONE);
    	}else{
    		orderTypeDescending.setVisibility(View.VISIBLE);
            orderTypeAscending.setVisibility(View.GONE);
    	}
    	
    }

	@Override
	public void onClick(View clikView) {
		switch(clikView.getId()){
			case R.id.orderTypeLayout:
			// Both the layout and its text view open the same dialog.
			case R.id.orderTypeTextView:
				showSelectOrderDialog();
			break;
		}
	}
    
	protected void goToRecipeInfoActivity(int recipeId){
    	Intent intent=new Intent(this,RecipeInfoActivity.class);
    	intent.putExtra(RecipeListAdapter.FIELD_RECIPE_ID, recipeId);
    	startActivity(intent);
    }
    
    public void showSelectOrderDialog(){
    	Intent intent=new Intent(this,SelectOrderDialog.class);
    	// The current order is sent so the dialog starts from it; the reply comes back in
    	// onActivityResult under the same request code.
    	intent.putExtra("orderByField", orderField);
    	intent.putExtra("orderByType", orderType);
    	startActivityForResult(intent, SelectOrderDialog.SELECT_ORDER_DIALOG_ID);
    }
	
	protected void loadRecipesInListView(Cursor cr){
		
		// The offset moves only when rows came back, so an empty page leaves it unchanged; after
		// two full pages it is 200.
		if(cr.getCount()>0){
			showRecipeList();
        	recipeOffset+=PAGE_LIMIT;
        }else{
        	if(fromSearch){
            	showRecipeListEmptyText(R.string.recipeListSearchNotFound);
            }else{
            	showRecipeListEmptyText(R.string.recipeListIsEmptyText);
            }
        }
		((RecipeListAdapter)recipeListView.getAdapter()).addItems(cr);
	}
	
	protected void loadRecipesFromSearch(){
        Cursor cr=Application.getInstance().getDB().getRecipes(searchText,recipeOffset,PAGE_LIMIT,orderField,orderType);
        loadRecipesInListView(cr);
	}
	
	protected void loadRecipesByCategory(){
		Cursor cr=Application.getInstance().getDB().getRecipes(categoryId,subCategoryId,recipeOffset,PAGE_LIMIT,orderField,orderType);
        loadRecipesInListView(cr);
	}
	
	protected void loadRecipes(){
		// The dialog opened here is closed by the adapter's addItems once the cursor has been
		// read.
		Application.getInstance().showProgressDialog(this);
        if(fromSearch){
        	loadRecipesFromSearch();
        }else{
        	loadRecipesByCategory();
        }
	}
    
    protected void showRecipeListEmptyText(int stringId){
    	recipeListIsEmpty.setText(stringId);
	    recipeListIsEmpty.setVisibility(View.VISIBLE);
	    recipeListView.setVisibility(View.GONE);
    }
    
    protected void showRecipeList(){
    	recipeListIsEmpty.setVisibility(View.GONE);
	    recipeListView.setVisibility(View.VISIBLE);
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(requestCode==SelectOrderDialog.SELECT_ORDER_DIALOG_ID && resultCode==RESULT_OK){
	    	orderField=data.getStringExtra("orderByField");
	    	orderType=data.getStringExtra("orderByType");
	    	((RecipeListAdapter)recipeListView.getAdapter()).clearAdapter();
	    	recipeOffset=0;
	    	System.gc();
	    	updateOrderByText();
	    	loadRecipes();
    	}
    }
}
