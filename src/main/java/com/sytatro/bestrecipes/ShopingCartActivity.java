/*
 * Shows the shopping cart through a ShopingCartIngredients view and reloads that view after each
 * change. The add button opens AddToShopingCartDialog for a result, and the clear button asks for
 * confirmation. onActivityResult reloads the list after an add, and after a confirmed clear it
 * clears the cart in the database and then reloads.
 */
package com.sytatro.bestrecipes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytatro.bestrecipes.dialogs.AddToShopingCartDialog;
import com.sytatro.bestrecipes.dialogs.ConfirmDialog;
import com.sytatro.bestrecipes.view.ShopingCartIngredients;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class ShopingCartActivity extends AbstractActivity implements View.OnClickListener{
	protected LinearLayout ingredientsLayout;
	protected ShopingCartIngredients ingredients;
	public TextView listIsEmpty;
	/**
	 * Request code for the add dialog, matched in onActivityResult.
	 */
	public static final int SHOPINGCART_DIALOG_ADD=11;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.layout.shopingcart_activity,R.string.shopingCartActivityTitle,"typeScroll");			
        getGaTracker().trackPageView("/shopingCartActivity");
        ingredientsLayout=(LinearLayout)findViewById(R.id.ingredientsLayout);
        listIsEmpty=(TextView) findViewById(R.id.listIsEmpty);
        ingredients = new ShopingCartIngredients(this);
        ingredientsLayout.addView(ingredients,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The view loads its rows once here and again after each change reported to
        // onActivityResult.
        ingredients.loadIngredients();
    }
	
	@Override
	public void onClick(View clikView) {
		switch(clikView.getId()){
			case R.id.buttonAddIngredient:
				openShopingCartAddDialog(0);
				GoogleAnalyticsTracker.getInstance().trackEvent("shopingCart", "openAddIngredientDialog","",1);
			break;
			case R.id.buttonClearIngredients:
				Application.getInstance().showConfirmDialog(this, R.string.shopingCartConfirmClearText, ConfirmDialog.CONFIRM_DIALOG_ID);
				// This event is sent when the confirmation opens, before the user answers.
				GoogleAnalyticsTracker.getInstance().trackEvent("shopingCart", "cleared","",1);
			break;
		}
	}
	
	public void openShopingCartAddDialog(int cartIngredientId){
		Intent intent=new Intent(this,AddToShopingCartDialog.class);
		// The id travels under the key Id; the add button passes 0.
		intent.putExtra("Id",cartIngredientId);
		startActivityForResult(intent, SHOPINGCART_DIALOG_ADD);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The two checks are independent; a cancelled dialog or any other request code leaves the
    	// list as it is.
    	if(requestCode==SHOPINGCART_DIALOG_ADD && resultCode==RESULT_OK){
			ingredients.loadIngredients();
    	}
    	if(requestCode==ConfirmDialog.CONFIRM_DIALOG_ID && resultCode==RESULT_OK){
			Application.getInstance().getDB().clearShopingCart();
			ingredients.loadIngredients();
    	}
    }
}
