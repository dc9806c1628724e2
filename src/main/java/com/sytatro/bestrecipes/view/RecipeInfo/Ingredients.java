/*
 * A vertical layout that shows a recipe's ingredients from a JSON string and copies the checked
 * ones into the shopping cart database. loadIngredients walks the ingredient groups: it adds a
 * title for each group that has a name and a row for each child through addIngredient. Ids are
 * turned into names and unit names through maps held by Application. Every added view goes in just
 * before the last child of contentLayout, so that child stays at the end and addIngredientsToCart
 * skips it. The cart button calls addIngredientsToCart, which either appends to an existing cart
 * row's weight or inserts a new cart row.
 */
package com.sytatro.bestrecipes.view.RecipeInfo;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes2.utils.Tracker;
import com.sytatro.bestrecipes2.utils.Utils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ingredients extends LinearLayout implements View.OnClickListener {
	
	protected LayoutInflater inflater;
	protected TextView ingredientsTitle;
	/**
	 * Holds the group titles and ingredient rows, placed ahead of its own last child.
	 */
	protected LinearLayout contentLayout;
    protected Button addToShopingCartButton;

	public Ingredients(Context context) {
		super(context);
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root attaches the inflated children directly to this view.
		inflater.inflate(R.layout.recipeinfo_ingredients, this);
		setOrientation(VERTICAL);
		
		contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
		ingredientsTitle = (TextView)findViewById(R.id.ingredientsTitle);

        addToShopingCartButton =(Button)findViewById(R.id.addToShopingCartButton);
        addToShopingCartButton.setOnClickListener(this);

	}
	
	public void addCategory(String title){
		View inflatedLayout = inflater.inflate(R.layout.recipeinfo_ingredient_category_title, null);
		TextView txtView = (TextView)inflatedLayout.findViewById(R.id.ingredientCategoryTitle);
		txtView.setText(Html.fromHtml(title));
		// The 20px top margin separates a group title from the rows above it.
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 20,0,2);
		txtView.setLayoutParams(lp);
		// Inserting at childCount - 1 keeps the trailing child last; for example, with two rows
		// plus the trailing child, index 2 puts the title after the rows.
		contentLayout.addView(txtView, contentLayout.getChildCount() - 1);
	}

	public void addIngredient(int ingredientId, String ingredientTitle, String weight, String comment){
		LinearLayout rl = (LinearLayout)inflater.inflate(R.layout.recipeinfo_ingredients_item, null);
		// The row's view id is the ingredient id, which addIngredientsToCart reads back to find or
		// create the cart record.
		rl.setId(ingredientId);
		String ingredientFullText = ingredientTitle;
		
		if(weight.length() > 0){
			// Builds title + separator + weight + comment. The comment arrives already wrapped as
			// " (text)", so "Flour", "200 g" and " (sifted)" give "Flour", the separator, then
			// "200 g (sifted)".
			ingredientFullText += getResources().getString(R.string.recipeInfoIngredientSeparator)+weight;
		}
		if(comment.length() > 0){
			ingredientFullText += comment;
		}
		
		((TextView)rl.findViewById(R.id.ingredientTitle)).setText(ingredientTitle);
		((TextView)rl.findViewById(R.id.ingredientWeight)).setText(weight);
		((TextView)rl.findViewById(R.id.ingredientComment)).setText(comment);
		((TextView)rl.findViewById(R.id.ingredientFullText)).setText(ingredientFullText);
		contentLayout.addView(rl, contentLayout.getChildCount() - 1);
	}

	public void loadIngredients(String ingredients) {
		try{
            // A null value, the literal string "null" or an empty string leaves the list
            // unchanged.
            if(ingredients != null && !ingredients.equals("null") && ingredients.length() > 0){
                Map<Integer, String> ingredientList = Application.getInstance().getIngredients();
                Map<Integer, String> ingredientTypeList = Application.getInstance().getIngredientTypeList();

                // Expects an array of groups, each with a "name" and an optional "childs" array
                // whose items carry "id", "count", "type" and "comment".
                JSONArray json = new JSONArray(ingredients);
                if(json.length() > 0){
                    //Ислледуем параметр на наличие ингредиентов
                    for (int iIngredient = 0; iIngredient<json.length(); iIngredient++ ){

                        JSONObject jsonIngredients = json.getJSONObject(iIngredient);

                        // A missing "name" throws, and the catch below ends the whole load,
                        // although rows already added stay.
                        if(json.getJSONObject(iIngredient).getString("name").length() > 0){
                            addCategory(json.getJSONObject(iIngredient).getString("name"));
                        }

                        if(jsonIngredients.has("childs") && jsonIngredients.optJSONArray("childs") != null && jsonIngredients.getJSONArray("childs").length() > 0){
                            for (int iChild = 0; iChild < jsonIngredients.getJSONArray("childs").length(); iChild ++){
                                JSONObject jsonChild = jsonIngredients.getJSONArray("childs").getJSONObject(iChild);

                                String ingredientTitle = ingredientList.get(jsonChild.getInt("id"));
                                String ingredientWeight ="";
                                // A unit is added only when count is non-empty and type is above
                                // zero; count "2" with a type that maps to "cups" gives "2 cups".
                                if(jsonChild.getString("count") != null && jsonChild.getString("count").length() > 0){
                                    ingredientWeight += jsonChild.getString("count");
                                    if(jsonChild.getInt("type") > 0 && ingredientTypeList != null){
                                        ingredientWeight += " " + ingredientTypeList.get(jsonChild.getInt("type"));
                                    }
                                }

                                String ingredientComment ="";
                                if(jsonChild.getString("comment").length() > 0){
                                    // Wrapped with a leading space so it can be appended straight
                                    // after the weight in the full text.
                                    ingredientComment += " (" + jsonChild.getString("comment")+")";
                                }

                                addIngredient(jsonChild.getInt("id"), ingredientTitle, ingredientWeight, ingredientComment);

                            }
                        }
                    }
                }
            }
		} catch (Exception e){
			// Any JSON error stops the load at that point and is only logged.
			Log.d("My", e.getMessage());
		}
	}

    /**
     * События на клик
     * @param clikView
     */
	@Override
	public void onClick(View clikView) {
		switch (clikView.getId()){
            // Only the cart button is routed here.
            case R.id.addToShopingCartButton:
                addIngredientsToCart();
                break;
		}
		
	}

    protected void addIngredientsToCart(){
        // More than one child means at least one view besides the trailing one.
        if(contentLayout.getChildCount() > 1){
            Application app = Application.getInstance();
            int countAddedIngredients = 0;
            // Проходимся по всем ингредиентам рецпета и активированным добавляем в корзину
            for (int i=0; i < contentLayout.getChildCount() - 1; i++){
                try{
				    View ln = contentLayout.getChildAt(i);
                    // Group titles have no checkBox1, so the lookup returns null, the instanceof
                    // test fails and titles are skipped.
                    CheckBox checkBox = (CheckBox)ln.findViewById(R.id.checkBox1);
                    if(checkBox instanceof CheckBox && checkBox.isChecked()){
                        // The view id, which is the ingredient id, is used to find an existing
                        // cart row for this ingredient.
                        Cursor cr = app.getDB().getShopingCartIngredientByIngredientId(String.valueOf(ln.getId()));

                        //Если такое название продукта уже отредактировали - добавляем только вес
                        if(cr.moveToFirst() && cr.getCount() > 0 ){
                            // An existing row gets this weight appended after a comma; a stored
                            // "200 g" plus "100 g" becomes "200 g, 100 g".
                            app.getDB().
                                    updateShopingCartWeight(cr.getInt(cr.getColumnIndex("Id")),
                                            cr.getString(cr.getColumnIndex("Weight")) + ", " +
                                                    ((TextView)ln.findViewById(R.id.ingredientWeight)).getText()
                                    );
                        } else{ //Добавляем полностью
                            // A new row gets the title and weight, an empty fourth field, and a
                            // checked state of the string "false".
                            app.getDB().addIngredientToCart(
                                    ln.getId(),
                                    String.valueOf(((TextView)ln.findViewById(R.id.ingredientTitle)).getText()),
                                    String.valueOf(((TextView)ln.findViewById(R.id.ingredientWeight)).getText()),
                                    "",
                                    String.valueOf(false)
                            );
                        }
                        cr.close();

                        // Unchecking means the same ingredient isn't added again on the next tap.
                        checkBox.setChecked(false);
                        countAddedIngredients++;
                    }
                } catch (Exception e){
                    // An error skips only this row, and the loop carries on.
                    System.out.print(e.getMessage());
                }
            }

            String toastMessage = getResources().getString(R.string.ingredientsSelectIngredients);

            if(countAddedIngredients > 0){
                // With nothing added, the toast asks the user to select ingredients.
                toastMessage = getResources().getString(R.string.ingredientsAddedToCart);
            }

            Utils.showToast(toastMessage);

            // The label holds the count, for example "add:3".
            Application.getInstance().getTracker().
                    trackEvent(Tracker.TrackerName.APP_TRACKER, "shopingCart", "add:" + String.valueOf(countAddedIngredients), "", 1L);
        }
    }
}
