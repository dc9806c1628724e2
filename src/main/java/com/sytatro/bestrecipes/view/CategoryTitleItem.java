/*
 * Shows one category heading by inflating the favorite_category_item layout into this row and
 * writing text into its title view.
 */
package com.sytatro.bestrecipes.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytatro.bestrecipes.R;

public class CategoryTitleItem extends LinearLayout{
	protected TextView title;
	/**
	 * Field initializers run after super(context) returns, so getContext() already has a value
	 * here.
	 */
	protected LayoutInflater inflater = (LayoutInflater)getContext().
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	public CategoryTitleItem(Context context) {
		super(context);
		inflater.inflate(R.layout.favorite_category_item, this);
		this.title = (TextView) findViewById(R.id.categoryTitle);
	}
	
	public void setTitle(String title){
		this.title.setText(title);
	}
}
