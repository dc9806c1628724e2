/*
 * Takes a search text and opens RecipeListActivity in search mode. The Enter key in the edit field
 * runs the same handler as the search button and then hides the keyboard, and the clear button
 * empties the field.
 */
package com.sytatro.bestrecipes;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

public class SearchActivity extends AbstractActivity implements View.OnClickListener{
	protected EditText searchEdit;
	protected ImageButton clearSearchEdit;
	protected Button buttonSearchRecipeByTitle;
	
	/**
	 * Extra keys read by RecipeListActivity.onCreate; renaming them on one side only breaks search
	 * mode.
	 */
	static final String FROM_SEARCH="fromSearch";
	static final String SEARCH_TEXT="searchText";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.layout.search_activity,R.string.recipeInfoActivityTitle,"typeScroll");
        getGaTracker().trackPageView("/searchActivity");
       
        clearSearchEdit=(ImageButton)findViewById(R.id.clearSearchEdit);
        buttonSearchRecipeByTitle=(Button)findViewById(R.id.buttonSearchRecipeByTitle);
        searchEdit=(EditText) findViewById(R.id.searchEdit);
        final InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        searchEdit.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
			    // Only the key-down of Enter is consumed, so the key-up and all other keys reach
			    // the field as usual.
			    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {			    	
			    	onClick(buttonSearchRecipeByTitle);
			    	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			    	handled = true;    
			    }
			    return handled;
			}
        	
        });
    }
    
	@Override
	public void onClick(View clikView) {
		switch(clikView.getId()){
			case R.id.clearSearchEdit:
				searchEdit.setText("");
			break;
			case R.id.buttonSearchRecipeByTitle:
				// The text is trimmed first, so input made only of spaces shows the
				// please-enter-text toast instead of searching.
				String searchText=searchEdit.getText().toString().trim();
				if(searchText.length()>0)
					goToRecipeListActivity(searchText);
				else
					Application.getInstance().showToast(getResources().getString(R.string.searchPleaseEnterText));
			break;
		}
	}
    
    protected void goToRecipeListActivity(String searchText){
    	Intent intent=new Intent(this,RecipeListActivity.class);
    	// No category ids are sent in search mode.
    	intent.putExtra(FROM_SEARCH, true);
    	intent.putExtra(SEARCH_TEXT, searchText);
    	startActivity(intent);
    }
}
