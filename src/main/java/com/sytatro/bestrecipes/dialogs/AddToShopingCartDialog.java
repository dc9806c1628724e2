/*
 * Activity shown as a dialog for adding, editing or deleting one shopping-cart entry. The Id extra
 * picks the mode: above 0 it loads that row and shows the edit header; otherwise it shows the add
 * header. OK inserts or updates through the app's database object and Delete removes the row. In
 * both cases sendResult returns RESULT_OK with an update flag before the activity finishes.
 */
package com.sytatro.bestrecipes.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AddToShopingCartDialog extends Activity {
	protected TextView titleEdit;
	protected TextView priceEdit;
	protected TextView weightEdit;
	protected CheckBox statusCheckBox;
	/**
	 * Row id from the Id extra; it is 0 when the extra is absent, which means add mode.
	 */
	protected int cartIngredientId;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_shopingcart_add);
				
		
	
		Intent intent = getIntent();
		cartIngredientId = intent.getIntExtra("Id", 0);
		
 
		titleEdit = (TextView) findViewById(R.id.titleEdit);
		priceEdit = (TextView) findViewById(R.id.priceEdit);
		weightEdit = (TextView) findViewById(R.id.weightEdit);		
		statusCheckBox = (CheckBox) findViewById(R.id.statusCheckBox);	

		if (cartIngredientId > 0) {
			LinearLayout headerLn = (LinearLayout) findViewById(R.id.dialogHeaderEdit);
			headerLn.setVisibility(View.VISIBLE);
			loadCartIngredient();
		} else {
			LinearLayout headerLn = (LinearLayout) findViewById(R.id.dialogHeaderAdd);
			headerLn.setVisibility(View.VISIBLE);
		}
	}

	protected void loadCartIngredient() {
		Cursor cr = Application.getInstance().getDB().getShopingCartIngredientById(String.valueOf(cartIngredientId));
		if (cr.moveToFirst()) {
			titleEdit.setText(cr.getString(cr.getColumnIndex("Title")));
			weightEdit.setText(cr.getString(cr.getColumnIndex("Weight")));
			priceEdit.setText(cr.getString(cr.getColumnIndex("Price")));	
			// Checked is written as String.valueOf(boolean), that is "true" or "false".
			// Boolean.valueOf gives true only for "true" in any letter case, so any other stored
			// text leaves the box unchecked.
			statusCheckBox.setChecked(Boolean.valueOf(cr.getString(cr.getColumnIndex("Checked"))));
		}
		cr.close();
	}

	protected void addIngredientToCart() {
		// Every field is passed as a string, including the price and the checkbox state.
		Application.getInstance().getDB().addIngredientToCart(String.valueOf(titleEdit.getText()),
				String.valueOf(weightEdit.getText()),
				String.valueOf(priceEdit.getText()),
				String.valueOf(statusCheckBox.isChecked()));
		sendResult();
	}

	protected void updateShopingCart() {
		Application.getInstance().getDB().updateShopingCart(cartIngredientId,String.valueOf(titleEdit.getText()),
				String.valueOf(weightEdit.getText()),
				String.valueOf(priceEdit.getText()),
				String.valueOf(statusCheckBox.isChecked()));
		sendResult();
	}

	protected void sendResult() {
		// The result carries update=true so the caller can reload. Cancel never calls this method,
		// so on Cancel the caller gets Android's default cancelled result.
		Intent intent = new Intent(null, Uri.parse("content://shopingcart/update"));
		intent.putExtra("update", true);
		setResult(Activity.RESULT_OK, intent);
	}

	public void onClick(View clikView) {
		switch (clikView.getId()) {
		case R.id.buttonOk:
			// Uses the same test as onCreate, so the mode chosen at start decides between insert
			// and update.
			if (cartIngredientId <= 0) {
				addIngredientToCart();
			} else {
				updateShopingCart();				
			}
			GoogleAnalyticsTracker.getInstance().trackEvent("shopingCart", "addOrUpgradeIngredient", "",1);
			finish();
			break;
		case R.id.buttonCancel:
			finish();
			break;
		case R.id.buttonDelete:
			// Deletes using the current id as it stands; in add mode that id is 0.
			Application.getInstance().getDB().deleteShopingCartById(cartIngredientId);
			sendResult();
			GoogleAnalyticsTracker.getInstance().trackEvent("shopingCart", "deleteIngredient", "",1);
			finish();
			break;
		}
	}
}
