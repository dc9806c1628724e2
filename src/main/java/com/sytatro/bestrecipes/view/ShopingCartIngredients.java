/*
 * Shows the shopping-cart rows as a vertical list built from a database cursor and writes each
 * user edit back to the database. loadIngredients clears the list, turns every cursor row into an
 * inflated item through addIngredient, and shows or hides the host activity's empty-list notice.
 * Each item stores its cart id as its view id, and onClick reads that id back to save the checked
 * state or to open the edit dialog. The context must be a ShopingCartActivity, because it is cast
 * to one to reach listIsEmpty and to start the dialog.
 */
package com.sytatro.bestrecipes.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.ShopingCartActivity;
import com.sytatro.bestrecipes.dialogs.AddToShopingCartDialog;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class ShopingCartIngredients extends LinearLayout implements View.OnClickListener{

	protected LayoutInflater inflater;
	public ShopingCartIngredients(Context context) {
		super(context); 

		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.setOrientation(LinearLayout.VERTICAL);
	}

	public void loadIngredients(){

		Cursor cr = Application.getInstance().getDB().getShopingCart();
		this.removeAllViews();
		
		// Both paths close the cursor, and the empty notice is hidden only after at least one row
		// was added.
		if(cr.getCount() > 0){
			if(cr.moveToFirst() == true){
				// The loop runs getCount times from the first row, so each row is added exactly
				// once in cursor order.
				for(int i = 0; i < cr.getCount(); i++){
					addIngredient(cr);
					cr.moveToNext();
				}
				cr.close();
				((ShopingCartActivity) getContext()).listIsEmpty.setVisibility(View.GONE);
				return;
			}
		}
		cr.close();
		
		((ShopingCartActivity) getContext()).listIsEmpty.setVisibility(View.VISIBLE);
	}
	public void addIngredient(Cursor cr) {
		
		// The Checked column is read as text, and Boolean.valueOf gives true only for "true" in
		// any letter case; any other text, or null, gives false.
		addIngredient(cr.getInt(cr.getColumnIndex("Id")),
						cr.getString(cr.getColumnIndex("Title")),
						cr.getString(cr.getColumnIndex("Weight")),
						cr.getString(cr.getColumnIndex("Price")),
						Boolean.valueOf(cr.getString(cr.getColumnIndex("Checked"))));
		
	}

	public void addIngredient(final int id, String title, String weight, String price, Boolean checked){

		// The item is inflated with no parent, so the later addView is what attaches it. Its id is
		// set to the cart id so that onClick can find the database row from the view alone.
		LinearLayout rl = (LinearLayout)inflater.inflate(R.layout.shopingcart_item, null);
		rl.setId(id);
		
		((CheckBox) rl.findViewById(R.id.checkBox1)).setChecked(checked);
		((CheckBox) rl.findViewById(R.id.checkBox1)).setOnClickListener(this);
		
		if(checked)
			((TextView) rl.findViewById(R.id.ingredientTitle)).setPaintFlags(((TextView) rl.findViewById(R.id.ingredientTitle)).getPaintFlags() + Paint.STRIKE_THRU_TEXT_FLAG);
				
		((TextView) rl.findViewById(R.id.ingredientTitle)).setText(title);
		((TextView) rl.findViewById(R.id.ingredientWeight)).setText(weight);
		
		EditText priceEdit = (EditText) rl.findViewById(R.id.priceEdit);
		// The text is set before the watcher is attached, so filling in the stored price does not
		// cause a database write.
		priceEdit.setText(price);
		priceEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit saves the whole current text as the price for this cart id, which the
				// watcher captures from the enclosing call.
				Application.getInstance().getDB().updateShopingCartPrice(id, String.valueOf(s));
				
				GoogleAnalyticsTracker.getInstance().trackEvent(
						"shopingCart",
						"changePrice:"+s,
						"",
						1);	//value	счетчик			
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
    		
    	});
		
		((ImageButton) rl.findViewById(R.id.buttonEditIngredient)).setOnClickListener(this);
		
		addView(rl);
	}

	@Override
	public void onClick(View clikView) {

		// The checkbox and edit button sit two levels below the item root, so their grandparent is
		// the item that carries the cart id.
		LinearLayout lnView = (LinearLayout) ((View)clikView.getParent()).getParent();

		int cartIngredientId = lnView.getId();

		if(clikView instanceof CheckBox){
			Boolean checked = ((CheckBox)clikView).isChecked();
			Application.getInstance().getDB().updateShopingCartChecked(cartIngredientId, String.valueOf(checked));


			// Removing and re-adding the row moves it: a checked item goes to the end of the list,
			// and an unchecked one goes to index 0 at the top.
			this.removeView(lnView);
			
			TextView ingredientTitle = (TextView) lnView.findViewById(R.id.ingredientTitle);
			if(checked){

				ingredientTitle.setPaintFlags(ingredientTitle.getPaintFlags() + Paint.STRIKE_THRU_TEXT_FLAG);

				this.addView(lnView);
				
				GoogleAnalyticsTracker.getInstance().trackEvent(
						"shopingCart",
						"buy",
						"",
						1);	//value	счетчик
			}
			else{

				ingredientTitle.setPaintFlags(ingredientTitle.getPaintFlags() - Paint.STRIKE_THRU_TEXT_FLAG);

				this.addView(lnView,0);
				
				GoogleAnalyticsTracker.getInstance().trackEvent(
						"shopingCart",
						"unBuy",
						"",
						1);	//value	счетчик
			}

			
		}
		if(clikView instanceof ImageButton){

			openShopingCartAddDialog(cartIngredientId);
		}
	}


	protected void openShopingCartAddDialog(int cartIngredientId){

		Intent intent = new Intent(getContext(), AddToShopingCartDialog.class);
		// The dialog receives the cart id under "Id", and its result goes back to the activity
		// under the SHOPINGCART_DIALOG_ADD request code.
		intent.putExtra("Id", cartIngredientId);
		((Activity) getContext()).startActivityForResult(intent, ShopingCartActivity.SHOPINGCART_DIALOG_ADD);
	}
}
