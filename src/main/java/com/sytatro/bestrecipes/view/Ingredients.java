/*
 * Builds an ingredient list from a JSON string. loadIngredients reads an array of groups, each
 * with a "name" and a "childs" array, adds a heading for each named group and a row for each
 * child, and inserts everything before the last child, the add-to-cart button from the inflated
 * layout. Ingredient titles and unit names come from lookup maps on Application, keyed by id.
 * Clicking the button walks the rows, stores each checked one in the shopping-cart database and
 * unchecks it, then shows a toast and sends an analytics event with the count.
 */
package com.sytatro.bestrecipes.view;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ingredients extends LinearLayout implements android.view.View.OnClickListener{
	protected LayoutInflater inflater = (LayoutInflater)getContext().
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	protected Button addToShopingCartButton;
	
	public Ingredients(Context context) {
		super(context);
		inflater.inflate(R.layout.ingredients, this);
		
		// Vertical orientation stacks headings and rows under one another, so the order of calls
		// is the order on screen.
		this.setOrientation(LinearLayout.VERTICAL);
		
		addToShopingCartButton = (Button)findViewById(R.id.addToShopingCartButton);
		addToShopingCartButton.setOnClickListener(this);
	}
	
	public void addCategory(String title){
		// Inflated without a parent, so the layout params are set by hand below.
		View lItem = inflater.inflate(R.layout.ingredient_category_title, null);
		TextView txtView = (TextView)lItem.findViewById(R.id.ingredientCategoryTitle);
		txtView.setText(Html.fromHtml(title));
		
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 20, 0, 2);
		txtView.setLayoutParams(lp);
		
		// The last child is the "add to cart" button, so insert before it
		this.addView(txtView, this.getChildCount() - 1);
	}
	
	public void addIngredient(int ingredientId, String ingredientTitle, String weight, String comment){
		LinearLayout rl = (LinearLayout)inflater.inflate(R.layout.ingredients_item, null);
		// The row id holds the ingredient id, and addIngredientsToCart reads it back with getId()
		// as the cart key.
		rl.setId(ingredientId);
		
		// The full text is title, separator resource and weight, then the comment appended
		// directly, e.g. "Flour", "200 g" and " (sifted)" give "Flour" + separator + "200 g
		// (sifted)"; a null title starts it as "".
		String ingredientFullText = ingredientTitle != null ? ingredientTitle : "";
		if(weight.length() > 0) {
			ingredientFullText += getResources().getString(R.string.recipeInfoIngredientSeparator) + weight; 
		}
		if(comment.length() > 0) ingredientFullText += comment; 
		
		((TextView) rl.findViewById(R.id.ingredientTitle)).setText(ingredientTitle);
		((TextView) rl.findViewById(R.id.ingredientWeight)).setText(weight);
		((TextView) rl.findViewById(R.id.ingredientComment)).setText(comment);
		((TextView) rl.findViewById(R.id.ingredientFullText)).setText(ingredientFullText);
		
		// Inserted before the button, like headings, so the button stays last.
		this.addView(rl, this.getChildCount() - 1);
	}
	
	public void loadIngredients(String ingredients){
		// One try covers the whole parse: bad JSON or a missing key stops loading there, rows
		// already added stay, and the message goes to standard output.
		try{
			// The literal text "null" is treated like an empty value.
			if(ingredients != null && !ingredients.equals("null") && (ingredients.length() > 0)){
				Map<Integer, String> ingredientList = Application.getInstance().getIngredients();
				Map<Integer, String> ingredientTypeList = Application.getInstance().getIngredientTypeList();
				
				JSONArray json = new JSONArray(ingredients);
				if(json.length() > 0){
					for(int iIngredient = 0; iIngredient < json.length(); iIngredient++){
						JSONObject jsonIngredients = json.getJSONObject(iIngredient);
						// A group with an empty name gets no heading, so its rows follow the
						// previous group's rows.
						if(json.getJSONObject(iIngredient).getString("name").length() > 0){
							this.addCategory(json.getJSONObject(iIngredient).getString("name"));
						}
						
						if(jsonIngredients.has("childs") && (jsonIngredients.optJSONArray("childs") != null) && jsonIngredients.getJSONArray("childs").length() > 0){
							for(int iChild = 0; iChild < jsonIngredients.getJSONArray("childs").length(); iChild++){
								JSONObject jsonChild = jsonIngredients.getJSONArray("childs").getJSONObject(iChild);
								
								// An id missing from the map gives a null title.
								String ingredientTitle = ingredientList.get(jsonChild.getInt("id"));
								
								String ingredientWeight = "";
								// The weight is the count plus the unit name when type is above 0,
								// e.g. count "2" with a type whose name is "cups" gives "2 cups";
								// type 0 adds no unit, and an empty count gives "".
								if(jsonChild.getString("count") != null && jsonChild.getString("count").length() > 0){
									ingredientWeight += jsonChild.getString("count");
									if(jsonChild.getInt("type") > 0) ingredientWeight += " " + ingredientTypeList.get(jsonChild.getInt("type"));
								}
								
								String ingredientComment = "";
								// Wrapped as " (...)" with a leading space because addIngredient
								// appends the comment with no separator.
								if(jsonChild.getString("comment").length() > 0){
									ingredientComment += " (" + jsonChild.getString("comment") + ")";
								}
								
								this.addIngredient(jsonChild.getInt("id"), ingredientTitle, ingredientWeight, ingredientComment);
							}
						}
					}
				}
			}
		}catch(Exception e){
			System.out.print(e.getMessage());
		}
	}

	@Override
	public void onClick(View clikView) {
		// Only the add-to-cart button is handled; other ids fall through.
		switch(clikView.getId()){
			case R.id.addToShopingCartButton:
				addIngredientsToCart();
				break;
			default:
				break;
		}
	}
	
	protected void addIngredientsToCart(){
		// More than one child means there is something besides the button.
		if(this.getChildCount() > 1){
			Application app = Application.getInstance();
            
			int countAddedIngredients = 0;
			// Stops before the last child, which is the button.
			for(int i = 0; i < (this.getChildCount() - 1); i++){
				try{
					View ln = this.getChildAt(i);
					// Headings have no checkbox, so findViewById returns null, instanceof fails
					// and the heading is skipped.
					CheckBox checkBox = (CheckBox) ln.findViewById(R.id.checkBox1);
					if(checkBox instanceof CheckBox){
						if(checkBox.isChecked()){
							Cursor cr = app.getDB().getShopingCartIngredientByIngredientId(String.valueOf(ln.getId()));
							// When the ingredient is already in the cart, the weights are joined
							// with ", ", e.g. stored "200 g" plus "100 g" gives "200 g, 100 g".
							if(cr.moveToFirst() && cr.getCount() > 0){
								// Already in the cart: append the new weight to the stored one
								app.getDB().updateShopingCartWeight(cr.getInt(cr.getColumnIndex("Id")),
										cr.getString(cr.getColumnIndex("Weight")) + ", " 
												+ String.valueOf(((TextView)ln.findViewById(R.id.ingredientWeight)).getText()));	
							}else{
								// Otherwise a new cart entry is made from the row's id, title and
								// weight text.
								app.getDB().addIngredientToCart(ln.getId(), 
										String.valueOf(((TextView)ln.findViewById(R.id.ingredientTitle)).getText()), String.valueOf(((TextView)ln.findViewById(R.id.ingredientWeight)).getText()),
										"", String.valueOf(false));
							}
							cr.close();
							// Unchecking keeps the row from being added again on the next click.
							checkBox.setChecked(false);
							countAddedIngredients++;
						}
					}
					
				}catch(Exception e){
					System.out.print(e.getMessage());
				}
			}
			
			// The toast appears whenever there are rows, even if none were checked.
			app.showToast(getResources().getString(R.string.ingredientsAddedToCart));
			 
			// The action carries the number of rows added, e.g. "add:3".
			GoogleAnalyticsTracker.getInstance().trackEvent("shopingCart", "add:" + String.valueOf(countAddedIngredients), "", 1);
		}
	}
}
