/*
 * One row of the shopping cart list, with a title, weight, editable price, bought checkbox and
 * edit button. The view's id is the cart record id, and price edits, checkbox clicks and edit
 * clicks all use getId() to reach that record. Checking strikes the title and moves the row to the
 * end of its parent, unchecking moves it to the top. The edit button casts the context to
 * ShopingCartActivity, so the row must live in that activity.
 */
package com.sytatro.bestrecipes.view;

import android.content.Context;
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
import com.sytatro.bestrecipes2.utils.Tracker;

public class ShopingCartiIngredientItem extends LinearLayout implements View.OnClickListener {

	protected int recordId;
	protected TextView ingredientWeight;
	protected TextView ingredientTitle;
	protected CheckBox checkBox;
    protected EditText priceEdit;
	protected LayoutInflater inflater;
	protected ImageButton buttonEditIngredient;
	protected boolean fillingPrice;
	
	public ShopingCartiIngredientItem(Context context) {
		super(context);
		
		LayoutInflater.from(getContext()).inflate(R.layout.shopingcart_item, this);
		
		checkBox = (CheckBox)findViewById(R.id.checkBox1);
		checkBox.setChecked(false);
		checkBox.setEnabled(true);
		checkBox.setOnClickListener(this);
		
		ingredientTitle = (TextView)findViewById(R.id.ingredientTitle);
		ingredientWeight = (TextView)findViewById(R.id.ingredientWeight);
        priceEdit = (EditText)findViewById(R.id.priceEdit);
        // A text change by the user writes the price to the database and sends a tracker event;
        // setPrice's setText, which only shows the stored price, does neither.
        priceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!fillingPrice) updateItemPrice(s);
            }
        });

		buttonEditIngredient = (ImageButton) findViewById(R.id.buttonEditIngredient);
		buttonEditIngredient.setOnClickListener(this);
	}

    protected void updateItemPrice(Editable newPrice){
        // afterTextChanged fires on each edit, so every keystroke writes the price and logs
        // "changePrice:" plus the current text, for example "changePrice:12".
        Application.getInstance().getDB().updateShopingCartPrice(getId(), String.valueOf(newPrice));
        Application.getInstance().getTracker().
                trackEvent(Tracker.TrackerName.APP_TRACKER, "shopingCart", "changePrice:" + newPrice, "", 1L);
    }
	
    public void setPrice(String price){
        fillingPrice = true;
        priceEdit.setText(price);
        fillingPrice = false;
    }

	public void setTitle(String title){
		ingredientTitle.setText(title);
	}
	
	public String getTitle(){
		return ingredientTitle.getText().toString();
	}
	
	public void setWeight(String weight){
		ingredientWeight.setText(weight);
	}
	
	public String getWeight(){
		return ingredientWeight.getText().toString();
	}
	
	/**
	 * Checking adds the strike-through, but unchecking leaves the paint flags as they were.
	 */
	public void setCheckBoxState(Boolean newState){
		checkBox.setChecked(newState);
		updateTextState();
	}
	
	protected void updateTextState() {
		if(checkBox.isChecked()){
			// Adding the flag sets the bit only while it is clear, which holds for a freshly
			// inflated row.
			ingredientTitle.setPaintFlags(ingredientTitle.getPaintFlags() + Paint.STRIKE_THRU_TEXT_FLAG);
		}
	}

	/**
	 * Действие при клике на чекбокс
	 * При нажатии на чекбокс перемещает элемент либо вверх списка либо в конец списка
	 */
	@Override
	public void onClick(View clikView) {
		// The caller must have set this view's id to the cart record id beforehand.
		int cartIngredientId = getId();

		if(clikView instanceof CheckBox){
			
			Boolean checked = ((CheckBox)clikView).isChecked();
			//обновление записи в БД
			Application.getInstance().getDB().updateShopingCartChecked(cartIngredientId, String.valueOf(checked));

			// The parent must be a LinearLayout; removing and re-adding the row is what moves it,
			// with addView(this) putting it last and addView(this, 0) putting it first. An
			// ImageButton click instead opens the edit dialog for this record.
			LinearLayout parentView = (LinearLayout)getParent();
			parentView.removeView(this);
			if(checked){
				ingredientTitle.setPaintFlags(ingredientTitle.getPaintFlags() + Paint.STRIKE_THRU_TEXT_FLAG);
				parentView.addView(this);
                Application.getInstance().getTracker().
                        trackEvent(Tracker.TrackerName.APP_TRACKER, "shopingCart", "buy", "", 1L);
			} else{
				// Subtraction clears the bit only because the checked path or setCheckBoxState set
				// it earlier.
				ingredientTitle.setPaintFlags(ingredientTitle.getPaintFlags() - Paint.STRIKE_THRU_TEXT_FLAG);
				parentView.addView(this, 0);
                Application.getInstance().getTracker().
                        trackEvent(Tracker.TrackerName.APP_TRACKER, "shopingCart", "unBuy", "", 1L);
			}
		}
		
		//Открываем диалог по редактированию ингредиетов
		if(clikView instanceof ImageButton){
			((ShopingCartActivity)getContext()).openShopingCartAddDialog(cartIngredientId);
		}

	}
	
}
