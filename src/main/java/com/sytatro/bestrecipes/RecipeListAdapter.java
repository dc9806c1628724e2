/*
 * Holds recipes as JSON objects in one JSONArray and shows them in a ListView through three row
 * types: recipe rows, ad placeholders and one footer row past the end of the array. addItems walks
 * a database cursor and converts each row with addRecipeItem, which also turns the stored media
 * and ingredient JSON into an image link and a list of names. It inserts an ad object after every
 * 20 recipes of the batch, closes the cursor, refreshes the list and hides the progress dialog.
 * When the footer is drawn it asks for the next page, either through a listener set by the host or
 * by calling RecipeListActivity.loadRecipes when the recipe count is a whole number of pages. The
 * context must be an Activity, and an AbstractActivity for addItems.
 */
package com.sytatro.bestrecipes;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.sytatro.bestrecipes.view.RecipeItem;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipeListAdapter extends BaseAdapter {
	/**
	 * Key whose presence marks an ad placeholder in recipes.
	 */
	protected static final String AD_OBJ = "adObj";
	protected static final String FIELD_RECIPE_ID = "recipeId";
	protected static final String FIELD_RECIPE_IMAGELINK = "imageLink";
	protected static final String FIELD_RECIPE_ISSTEPPHOTO = "isStepPhoto";
	protected static final String FIELD_RECIPE_TITLE = "title";
	protected static final String FIELD_RECIPE_RATING = "rating";
	protected static final String FIELD_RECIPE_ISNEW = "isNew";
	protected static final String FIELD_RECIPE_INFAVORITES="inFavorites";
	protected static final String FIELD_RECIPE_INGREDIENTS="ingredients";
	/**
	 * Recipes added since the last clear, not counting ad placeholders; the footer uses it to tell
	 * a full last page from a short one.
	 */
	protected int recipesLength=0;
	protected LayoutInflater inflater;
	protected Context ctx;
	protected JSONArray recipes;
	/**
	 * Row type ids; they must stay below TYPE_MAX_COUNT, which getViewTypeCount reports so that
	 * ListView recycles views only within one type.
	 */
	protected static final int TYPE_ITEM = 0;
    protected static final int TYPE_LOADING = 1;
    protected static final int TYPE_AD = 2;
    protected static final int TYPE_MAX_COUNT = 3;
    /** Set by a host that pages by itself: the footer calls it until the host says all is loaded. */
    protected View.OnClickListener loadNextPageListener;
    protected Boolean contentFullyLoaded = false;
	
	public RecipeListAdapter(Context ctx){
		this.ctx=ctx;
		recipes=new JSONArray();
		inflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	/**
	 * Drops all rows and the recipe count and redraws, leaving only the footer;
	 * loadNextPageListener and contentFullyLoaded keep their values.
	 */
	public void clearAdapter(){
		recipes=null;
		recipes=new JSONArray();
		recipesLength=0;
		this.notifyDataSetChanged();
	}
	
	
	public void setLoadNextPageListener(View.OnClickListener listener){
		loadNextPageListener = listener;
	}
	
	public void setContentFullyLoaded(Boolean fullyLoaded){
		contentFullyLoaded = fullyLoaded;
	}
	
	public JSONArray getRecipes(){
		return recipes;
	}

	@Override
    public int getItemViewType(int position) {
		try{
			// For the footer position the index is out of range, so getJSONObject throws and the
			// method falls through to the length check.
			if(recipes.getJSONObject(position).has(AD_OBJ))
				return TYPE_AD;
		}catch(Exception ex){
		}
		// A position equal to the array length is the footer that getCount adds.
		return (position==recipes.length()?TYPE_LOADING:TYPE_ITEM);
    }

    @Override
    public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
    }
    
    /**
     * Replaces the array without touching recipesLength or notifying the list.
     */
    public void setItems(JSONArray array){
    	this.recipes=array;
    }
    
    public void addItems(Cursor cr){
    	addItems(cr,false);
    }
    
    protected JSONObject addRecipeItem(Cursor cr,Map<Integer,String> ingredientList) throws JSONException{
    	Log.d("MYY", "startRecipe");
		JSONObject recipeJsonObj=new JSONObject();
		try{
	    	// The columns read here must exist in the cursor; a failure skips the rest and leaves
	    	// recipesLength unchanged, but the partly filled object is still returned.
	    	recipeJsonObj.put(FIELD_RECIPE_ID, cr.getString(cr.getColumnIndex("CookBook_ID")));
	    	recipeJsonObj.put(FIELD_RECIPE_TITLE, cr.getString(cr.getColumnIndex("Title")));
	    	recipeJsonObj.put(FIELD_RECIPE_ISSTEPPHOTO, cr.getString(cr.getColumnIndex("isStepPhoto")));
	    	recipeJsonObj.put(FIELD_RECIPE_RATING,cr.getFloat(cr.getColumnIndex("Rating")));
	    	recipeJsonObj.put(FIELD_RECIPE_ISNEW,cr.getInt(cr.getColumnIndex("IsNew")));
	    	recipeJsonObj.put(FIELD_RECIPE_INFAVORITES,cr.getInt(cr.getColumnIndex("favoriteId")));
	    	try{
	    		String media=cr.getString(cr.getColumnIndex("MediaVK"));
	    		// The image link is thumb_src from the MediaVK JSON, or an empty string when the
	    		// text is empty, lacks that key or fails to parse.
	    		if(media.length()>0){
	    			JSONObject json=new JSONObject(media);
	    			if(json.has("thumb_src")){
	    				recipeJsonObj.put(FIELD_RECIPE_IMAGELINK, json.getString("thumb_src"));
	    			}else{
	    				recipeJsonObj.put(FIELD_RECIPE_IMAGELINK, "");
	    			}
	    			
	    		}else{
	    			recipeJsonObj.put(FIELD_RECIPE_IMAGELINK, "");
	    		}
	    	}catch(Exception ex){
				recipeJsonObj.put(FIELD_RECIPE_IMAGELINK, "");
			}
	    	
			try{
				String ingredients=cr.getString(cr.getColumnIndex("Ingredients"));
				JSONObject jsonIngredients;
				JSONObject jsonChild;
				int iIngredient;
				int iChild;
				// A null, empty or literal null text adds no ingredients key at all;
				// fillRecipeItemView then shows an empty string.
				if(ingredients!=null && ingredients.equals("null")==false && ingredients.length()>0){
					JSONArray json=new JSONArray(ingredients);
	    			if(json.length()>0){
						ingredients="";
						// Build a comma-separated list of unique child ingredient names
		    			for(iIngredient=0;iIngredient<json.length();iIngredient++){
		    				jsonIngredients=json.getJSONObject(iIngredient);
		    				if(jsonIngredients.has("childs") && jsonIngredients.optJSONArray("childs")!=null){
			    				if(jsonIngredients.getJSONArray("childs").length()>0){
			    					for(iChild=0;iChild<jsonIngredients.getJSONArray("childs").length();iChild++){
			    						jsonChild=jsonIngredients.getJSONArray("childs").getJSONObject(iChild);
			    						// Ids are mapped to names through ingredientList and
			    						// duplicates are found by searching the joined string; an
			    						// id missing from the map passes null to contains, which
			    						// throws and leaves the field empty.
			    						if(ingredients.contains(ingredientList.get(jsonChild.getInt("id")))==false){
				    						if(ingredients.length()>0)
				    							ingredients+=", ";
				    						ingredients+=ingredientList.get(jsonChild.getInt("id"));
			    						}
									}
			    				}
		    				}
						}
		    			// Example: child ids that map to Salt and Flour give salt, flour.
		    			recipeJsonObj.put(FIELD_RECIPE_INGREDIENTS, ingredients.toLowerCase());
	    			}else{
	    				recipeJsonObj.put(FIELD_RECIPE_INGREDIENTS, "");
	    			}
				}
			}catch(Exception ex){
				recipeJsonObj.put(FIELD_RECIPE_INGREDIENTS, "");
	    	}
			
	    	// Reached only when every step above finished, so recipesLength counts only fully read
	    	// rows.
	    	recipesLength++;
		}catch(Exception ex){
    		System.out.print(ex.getMessage());
    	}
		Log.d("MYY", "endRecipe");
    	return recipeJsonObj;
    }

	public void addItems(Cursor cr,Boolean disableAd) {
		
		// moveToFirst puts the cursor on the first row, which the loop reads before each
		// moveToNext.
		if(cr.moveToFirst() || cr.getCount()>0 ){
			Log.d("MYY", "startRun");
			try{
				
				// Counts rows in this batch only, so ad spacing restarts with every page: a full
				// page of 100 rows gets an ad after rows 20, 40, 60, 80 and 100.
				int currentPosition=0;
		    	// One ad object is reused for every placeholder in the batch.
		    	JSONObject adJsonObj=new JSONObject();
		    	adJsonObj.put(AD_OBJ, true);
				Map<Integer,String> ingredientList=Application.getInstance().getIngredients();
				int i;
				// newRecipes refers to the same array, so new rows are appended after the ones
				// already shown.
				JSONArray newRecipes=this.recipes;
		    	for(i=0;i<cr.getCount();i++){
		    		currentPosition++;
		    		try{
		    			newRecipes.put(addRecipeItem(cr,ingredientList));
		    			// Insert an ad placeholder after every 20 recipes
		    			if(disableAd==false && currentPosition==20){
		    				newRecipes.put(adJsonObj);
		    				currentPosition=0;
		    			}
		    			
		    		}catch(Exception ex){
		    			System.out.print(ex.getMessage());
		        	}
		    		cr.moveToNext();
				}
		    	this.recipes=newRecipes;
		    	// The cursor is closed here, so callers must not use it after addItems returns.
		    	cr.close();
			}catch(Exception ex){
	    		System.out.print(ex.getMessage());
	    	}
			Log.d("MYY", "startHandlerRun");
	    	notifyDataSetChanged();
	    	// Hides the dialog shown by RecipeListActivity.loadRecipes; the empty branch below
	    	// does the same.
	    	Application.getInstance().hideProgressDialog();
	    	Log.d("MYY", "endHandlerRun");
	    	((AbstractActivity)ctx).getPageView().showAD((Activity) ctx);
	    	
			Log.d("MYY", "endRun");
		}else{
			cr.close();
			Application.getInstance().hideProgressDialog();
		}
	}

	@Override
	public int getCount() {
		int i=0;
		try{
			// One extra row beyond the array is the footer, so an empty adapter still reports 1.
			i=recipes.length()+1;
		}catch(Exception ex){
			
		}
		return i;
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject object=null;
		try{
			// Returns null for the footer, since its index is past the end of the array.
			object=recipes.getJSONObject(position);
		}catch(Exception ex){
			
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view=convertView;
		int type = getItemViewType(position);
		JSONObject jObj=getItem(position);
		
		// New views are made only when nothing is recycled; ListView passes back a view of the
		// same type because of getItemViewType.
		if (convertView == null) {
            switch (type) {
                case TYPE_ITEM: view = createRecipeItemView(); break;
                // The footer is an empty layout whose only job is to trigger loading when it is
                // drawn.
                case TYPE_LOADING: view = new LinearLayout(ctx); break;
                case TYPE_AD : view = createADView(); break;
            }
        }
		if(type==TYPE_ITEM){
			// A recycled view that is not a RecipeItem (the footer's, once it has loaded the next
			// page) is replaced by a new row.
			view=fillRecipeItemView(view instanceof RecipeItem?(RecipeItem)view:(RecipeItem)createRecipeItemView(), jObj);
		}else if(type == TYPE_LOADING && loadNextPageListener != null){
			// With a host listener, the footer hides once the host marks everything as loaded;
			// until then it calls the listener each time it is drawn.
			view.setVisibility(contentFullyLoaded ? View.GONE : View.VISIBLE);
			if(!contentFullyLoaded){
				loadNextPageListener.onClick(view);
			}
		}else if(type == TYPE_LOADING){
			// Footer item: load the next page only when the last page was full
			if(recipesLength>0){
		    	// Both operands are int, so the division truncates before ceil, and divider equals
		    	// recipesLength modulo PAGE_LIMIT: 200 gives 0 and loads the next page, 230 gives
		    	// 30 and hides the footer.
		    	int divider=recipesLength-(int) (Math.ceil(recipesLength / RecipeListActivity.PAGE_LIMIT)*RecipeListActivity.PAGE_LIMIT);
		        if(divider>0){
		        	view.setVisibility(View.GONE);
		        }else{
		        	view.setVisibility(View.VISIBLE);
		        	((RecipeListActivity)ctx).loadRecipes();
		        }
			}
	        
		}else if(type == TYPE_AD){
			view=fillADView(view);
		}
		return view;
	}
	
	protected View createRecipeItemView(){
		return new RecipeItem(ctx);
	}
	
	protected View fillRecipeItemView(RecipeItem convertView,JSONObject jObj){
		try{
			// A missing or unconvertible field stops filling at that point, and the row keeps
			// whatever it already shows for the later fields.
			convertView.setRecipeId(jObj.getInt(FIELD_RECIPE_ID));
			convertView.setTitle(jObj.getString(FIELD_RECIPE_TITLE));
			convertView.setImage(jObj.getString(FIELD_RECIPE_IMAGELINK));
			if(jObj.has(FIELD_RECIPE_INGREDIENTS))
				convertView.setIngredients(jObj.getString(FIELD_RECIPE_INGREDIENTS));
			else
				convertView.setIngredients("");
			convertView.setIsStepPhoto(jObj.getString(FIELD_RECIPE_ISSTEPPHOTO));
			convertView.setRating((float) jObj.getDouble(FIELD_RECIPE_RATING));
			// IsNew must be exactly 1 to mark the recipe as new; any favoriteId above 0 marks it
			// as a favorite.
			if(jObj.getInt(FIELD_RECIPE_ISNEW)==1){
				convertView.setIsNew(true);
			}else
				convertView.setIsNew(false);
			if(jObj.getInt(FIELD_RECIPE_INFAVORITES)>0){
				convertView.setInFavorite(true);
			}else
				convertView.setInFavorite(false);
		}catch(Exception ex){
			System.out.print(ex.getMessage());
		}
		return convertView;
	}
	
	protected View createADView(){
		LinearLayout adView=new LinearLayout(ctx);
		adView.setPadding(0, 5, 0, 5);
		// A medium-rectangle AdView that uses the ad unit id from resources; the ad request starts
		// as soon as the view is built, before it is shown.
		AdView adViewRect=new AdView((Activity)ctx, AdSize.IAB_MRECT, ctx.getResources().getString(R.string.adMobId));
		adView.addView(adViewRect);
		adView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
		AdRequest adRequest=new AdRequest();
		adViewRect.loadAd(adRequest);
		
		return adView;
	}
	
	protected View fillADView(View convertView){
		// Child 0 is the AdView added in createADView; it and its wrapper are both hidden when ads
		// are off and shown again otherwise, since views are recycled.
		if(Application.getInstance().adDisabled()){
			((LinearLayout)convertView).getChildAt(0).setVisibility(View.GONE);
			convertView.setVisibility(View.GONE);
		}else{
			((LinearLayout)convertView).getChildAt(0).setVisibility(View.VISIBLE);
			convertView.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

}
