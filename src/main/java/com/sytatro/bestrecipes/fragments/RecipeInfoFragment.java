/*
 * Shows one recipe, read from the local database by the "recipeId" argument, and lets the user
 * rate it, mark or unmark it as a favorite, add it to a remote recipe menu and share it.
 * onCreateView only inflates the layout and binds views. onActivityCreated then attaches that
 * layout, builds the ingredients, notes and preparation views, and calls loadRecipe to fill
 * everything from one cursor row. The vote dialog is created lazily, and ratings it reports flow
 * back into updateRatingUI. Its state and the notes survive recreation through onSaveInstanceState
 * and restoreSavedInstanceState.
 */
package com.sytatro.bestrecipes.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.sytatro.Share.EntityInfo;
import com.sytatro.Share.Share;
import com.sytatro.account.Account;
import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.dialogs.RecipeVoteModalDialog;
import com.sytatro.bestrecipes.notes.NoteView;
import com.sytatro.bestrecipes.utils.Dialogs;
import com.sytatro.bestrecipes.view.RecipeInfo.Ingredients;
import com.sytatro.bestrecipes.view.RecipeInfo.PreparationProcess;
import com.sytatro.bestrecipes2.api.Response.RecipeMenu;
import com.sytatro.bestrecipes2.data.Factory;
import com.sytatro.bestrecipes2.data.RecipeMenuData;
import com.sytatro.bestrecipes2.dialogs.RecipeMenuSelectCategoryModalDialog;
import com.sytatro.bestrecipes2.utils.Tracker;
import com.sytatro.bestrecipes2.utils.Utils;
import com.sytatro.bestrecipes2.utils.diskcache.RecipeURI;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class RecipeInfoFragment extends AbstractFragment {
	
	/**
	 * Item id of the share button itself; onOptionsItemSelected excludes it, so only the concrete
	 * share targets in the share group start sharing.
	 */
	protected static final int MENU_BUTTON_SHARE_ID  = 20;
	/**
	 * Bundle key under which the vote dialog's own saved state is nested inside the fragment's
	 * state.
	 */
	protected static final String INSTANCESTATE_VOTEDIALOG = "voteDialog";
	
	/**
	 * Read from the arguments in onActivityCreated and left at 0 when there are none; loadRecipe's
	 * database lookup then decides whether the recipe exists.
	 */
	protected int recipeId = 0;
	/**
	 * Set from the media JSON thumbnail in loadRecipe and used as the image of shared content;
	 * stays null when the media has no thumb_src.
	 */
	protected String previewImgUrl = null;
	
	/**
	 * Inflated in onCreateView but made the fragment's content only in onActivityCreated, through
	 * setContentView.
	 */
	protected View fragmentView = null;
	
    protected ImageView recipePreviewImg = null;
	protected TextView recipeTitle = null;
	protected TextView recipeWithStepPfotoText = null;
	protected TextView servingsNumber = null;
	protected TextView recipeAuthor = null;
	protected TextView avgRating = null;
	protected TextView votesCount = null;
	
	protected RatingBar ratingBar = null; 
	protected RatingBar ratingBar2 = null; 
	
	protected Ingredients ingredients = null;
	protected PreparationProcess preparationProcess = null;
	protected NoteView recipeNotes = null;
	
	protected LinearLayout servingNumberLayout = null;
	protected LinearLayout preparationProcessLayout = null;
	protected LinearLayout recipeInfoNotes = null;
	
	protected Button rateRecipeButton = null;
	protected Button addToFavoriteButton = null;
	
	protected Button addToRecipeMenuButton = null;
	
	protected LinearLayout fullPhotoImage = null;
	protected LinearLayout recipeInfoRecipeAuthorLayout = null;
	
	/**
	 * Created on first use by getVoteModalDialog; while null, onSaveInstanceState stores no dialog
	 * state.
	 */
	protected RecipeVoteModalDialog voteModalDialog = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Needed so that onCreateOptionsMenu is called and the share items are added.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
		// Action views of share-group items get this fragment as their click listener; items
		// without an action view stay plain menu items handled by onOptionsItemSelected.
		Menu mMenu = Share.getInstance().fillMenu(getActivity(), menu, MENU_BUTTON_SHARE_ID);
		
		for(int i = 0; i < mMenu.size(); i++){
			MenuItem  menuItem = mMenu.getItem(i);
			if(menuItem.getGroupId() == Share.MENU_GROUP_ID){
				View menuItemView = menuItem.getActionView();
				if(menuItemView != null)
					menuItemView.setOnClickListener(this);
			}
		}
		
		super.onCreateOptionsMenu(mMenu, inflater);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item){
		// The item id doubles as the share type. The entity info is built from the views, so it
		// reflects whatever loadRecipe has filled in.
		if(item.getGroupId() == Share.MENU_GROUP_ID && item.getItemId()!=MENU_BUTTON_SHARE_ID){
			Share.getInstance().shareByType(getActivity(), item.getItemId(), getShareEntityInfo());
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflated without a parent and not returned here: the view given back is the base
		// class's, and fragmentView becomes the content only when onActivityCreated runs.
		fragmentView = inflater.inflate(R.layout.fragment_recipeinfo, null);
		
		recipePreviewImg = (ImageView)fragmentView.findViewById(R.id.recipePreviewImg);
		recipeTitle = (TextView)fragmentView.findViewById(R.id.recipeTitle);
		recipeWithStepPfotoText = (TextView)fragmentView.findViewById(R.id.recipeWithStepPfotoText);
		servingsNumber = (TextView)fragmentView.findViewById(R.id.servingsNumber);
		recipeAuthor = (TextView)fragmentView.findViewById(R.id.recipeAuthor);
		
		avgRating = (TextView)fragmentView.findViewById(R.id.avgRating);
		votesCount = (TextView)fragmentView.findViewById(R.id.votesCount);
		
		
		ratingBar = (RatingBar)fragmentView.findViewById(R.id.ratingBar);
		ratingBar2 = (RatingBar)fragmentView.findViewById(R.id.ratingBar2);
		
		
		
		servingNumberLayout = (LinearLayout)fragmentView.findViewById(R.id.servingNumberLayout);
		preparationProcessLayout = (LinearLayout)fragmentView.findViewById(R.id.preparationProcessLayout);
		recipeInfoNotes = (LinearLayout)fragmentView.findViewById(R.id.recipeInfoNotes);
		
		rateRecipeButton = (Button)fragmentView.findViewById(R.id.rateRecipeButton);
		rateRecipeButton.setOnClickListener(this);
		
		addToFavoriteButton = (Button)fragmentView.findViewById(R.id.addToFavoriteButton);
		addToFavoriteButton.setOnClickListener(this);
		
		addToRecipeMenuButton = (Button)fragmentView.findViewById(R.id.addToRecipeMenuButton);
		addToRecipeMenuButton.setOnClickListener(this);
		// Starts hidden; when it is shown, its clicks open the menu-category dialog through
		// onClick.
		addToRecipeMenuButton.setVisibility(View.GONE);
		
		fullPhotoImage = (LinearLayout)fragmentView.findViewById(R.id.fullPhotoImage);
		recipeInfoRecipeAuthorLayout = (LinearLayout)fragmentView.findViewById(R.id.recipeInfoRecipeAuthorLayout);

		return super.onCreateView(inflater, container, savedInstanceState);
		
	}
	
	/**
	 * Runs at the end of onActivityCreated, after recipeNotes exists and loadRecipe has run, so
	 * restored state overrides the freshly loaded values. A saved vote-dialog bundle forces the
	 * dialog to be created before its state is applied.
	 */
	protected void restoreSavedInstanceState(Bundle savedInstanceState) {
		if(savedInstanceState != null){
			Bundle voteDialogState = savedInstanceState.getBundle(INSTANCESTATE_VOTEDIALOG);
			if(voteDialogState != null){
				getVoteModalDialog().onRestoreInstanceState(voteDialogState);
			}
			if(recipeNotes!=null){
				recipeNotes.onRestoreSavedInstanceState(savedInstanceState);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState){
		super.onSaveInstanceState(outState);
		// Only a dialog that was actually created is saved, so a missing bundle on restore means
		// no dialog existed.
		if(voteModalDialog!=null)
			outState.putBundle(INSTANCESTATE_VOTEDIALOG,getVoteModalDialog().onSaveInstanceState());
		if(recipeNotes!=null)
			recipeNotes.onSaveInstanceState(outState);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(fragmentView);
        
        // Missing arguments or a missing key both give 0; the show event is tracked with that id
        // either way.
        recipeId = ((getArguments()!=null)?getArguments().getInt("recipeId",0):0);
        Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "showRecipe", String.valueOf(recipeId), "", 1);
        
        ingredients = new Ingredients(getActivity());
        ((LinearLayout)fragmentView.findViewById(R.id.recipeInfoIngredients)).addView(ingredients);
        
        recipeNotes = new NoteView(getActivity(),recipeId);
        ((LinearLayout)fragmentView.findViewById(R.id.recipeInfoNotes)).addView(recipeNotes);
        
        preparationProcess = new PreparationProcess(getActivity(),recipeId);
        preparationProcessLayout.addView(preparationProcess);
        
        
        // Must follow the three views built above, because loadRecipe writes into ingredients and
        // preparationProcess.
        loadRecipe();
        
        
        restoreSavedInstanceState(savedInstanceState);
	}
	
	protected String getRecipeInfoSiteUrl(){
		return String.format("http://recipes.example/recipe/info/id/%s/", recipeId);
	}
	
	protected EntityInfo getShareEntityInfo(){
		EntityInfo entityInfo = new EntityInfo();
		entityInfo.title = recipeTitle.getText().toString();
		entityInfo.description = preparationProcess.getDescription();
		entityInfo.imgUrl = previewImgUrl;
		entityInfo.link = getRecipeInfoSiteUrl();
		return entityInfo;
	}
	
	protected void showDialogRecipeNotFound() {
		Dialogs.showRecipeNotFound(getActivity(), recipeId);
		getActivity().finish();
	}
	
	
	protected void loadRecipe(){
		// An empty cursor, as for an unknown id or 0, shows the not-found dialog and finishes the
		// activity instead of filling the views.
		Cursor cr = Application.getInstance().getDB().getRecipeById(String.valueOf(recipeId));
		if(!cr.moveToFirst()){
			showDialogRecipeNotFound();
		} else{
			Application.getInstance().showRateDialog(getActivity());
			
			// Recipes in this category reuse the screen with ingredients, servings and notes
			// hidden, a different title and different rate-button text. Any other category shows
			// those parts and loads the ingredient text.
			if(cr.getInt(cr.getColumnIndex("CookBookCategory_ID"))==RecipeListFragment.INTROSTING_CATEGORY_ID){ //Это интростинг
				getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.recipeInfoIntrostingActivityTitle));
				ingredients.setVisibility(View.GONE);
				servingNumberLayout.setVisibility(View.GONE);
				preparationProcess.setShowTitle(false);
				recipeInfoNotes.setVisibility(View.GONE);
				rateRecipeButton.setText(getResources().getString(R.string.buttonRate));
			} else {
				getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.recipeInfoActivityTitle));
				
				
				ingredients.setVisibility(View.VISIBLE);
				ingredients.loadIngredients(cr.getString(cr.getColumnIndex("Ingredients")));
				
				setServingsNumberInfo(cr.getString(cr.getColumnIndex("ServingsNumber")));
				
				
				preparationProcess.setShowTitle(true);
				recipeInfoNotes.setVisibility(View.VISIBLE);
                rateRecipeButton.setText(getResources().getString(R.string.buttonRateRecipe));
			}
			
			setRecipeTitle(cr.getString(cr.getColumnIndex("Title")));
			setAuthorInfo(cr.getString(cr.getColumnIndex("RecipeAuthor")));
			
			preparationProcess.setDescription(cr.getString(cr.getColumnIndex("Description")));
			
			// Any positive isStepPhoto value shows the full-photo block; 0 hides it.
			if(cr.getInt(cr.getColumnIndex("isStepPhoto"))>0){
				fullPhotoImage.setVisibility(View.VISIBLE);
			} else {
				fullPhotoImage.setVisibility(View.GONE);
			}
			
			
			updateRatingUI(cr.getFloat(cr.getColumnIndex("Rating")), cr.getInt(cr.getColumnIndex("VotesCount")));
			
			
			
			// The Boolean tag records the current favorite state, and onClick casts it, so it must
			// be set here before the button can be used. A Favorite_ID above 0 means the recipe is
			// already a favorite.
			if(cr.getInt(cr.getColumnIndex("Favorite_ID"))>0){
				addToFavoriteButton.setText(R.string.buttonRemoveToFavorite);
				addToFavoriteButton.setTag(true);
			} else {
				addToFavoriteButton.setText(R.string.buttonAddToFavorite);
				addToFavoriteButton.setTag(false);
			}
			
			
			// MediaVK holds a JSON object. A thumb_src entry becomes the preview image, loaded
			// through a RecipeURI keyed by the recipe id, and the whole object goes to
			// preparationProcess. Any exception while parsing or applying it is only logged, so
			// the media stays empty while the rest of the recipe still shows.
			String s = cr.getString(cr.getColumnIndex("MediaVK"));
			try{
	    		JSONObject jo = new JSONObject(s);
	    		
	    		if(jo.has("thumb_src")){
	    			previewImgUrl = jo.getString("thumb_src");
	    			ImageLoader.getInstance().displayImage(new RecipeURI(recipeId, jo.getString("thumb_src")).toString(),recipePreviewImg);
	    		}
	    		
	    		preparationProcess.setMedia(jo);
	    		
	    	} catch(Exception e){
	    		Log.d("My",String.valueOf(e.getMessage()));
	    	}
	    	
			// Reached whether or not the media JSON parsed.
			setContentShown(true);
		}
		// Closed in both branches, after the not-found path as well as the normal one.
		cr.close();
	}
	
	protected void setRecipeTitle(String title){
		recipeTitle.setText(title);
		// The title is also shown as the action-bar subtitle.
		getSherlockActivity().getSupportActionBar().setSubtitle(title);
	}
	
	protected void setServingsNumberInfo(String servingNumber){
		// Null, empty, or a value that trims to "0" hides the row: " 0 " hides it, while "4" is
		// shown.
		if(servingNumber == null || servingNumber.length() <=0 || servingNumber.trim().equals("0")){
			servingNumberLayout.setVisibility(View.GONE);
		} else {
			servingsNumber.setText(servingNumber);
			servingNumberLayout.setVisibility(View.VISIBLE);
		}
	}
	
	protected void setAuthorInfo(String authorInfo){
		if(authorInfo == null || authorInfo.length()==0){
			recipeInfoRecipeAuthorLayout.setVisibility(View.GONE);
		} else {
			// The author text may contain HTML; it is rendered first, then links are added on top.
			recipeAuthor.setText(Html.fromHtml(authorInfo));
			recipeAuthor.setAutoLinkMask(Linkify.ALL);
			recipeAuthor.setLinksClickable( true );
			Linkify.addLinks(recipeAuthor, Patterns.WEB_URL,"http://");
			recipeInfoRecipeAuthorLayout.setVisibility(View.VISIBLE);
		}
	}
	
	protected void updateRatingUI(float rating,int votes){
		votesCount.setText(String.valueOf(votes));
		// Math.round(float) returns an int, which is cast to double before the division to keep
		// one decimal: 4.26 gives 42.6, rounds to 43, and 43 / 10.0 gives 4.3.
		avgRating.setText(String.valueOf((double)Math.round(rating*10)/10));
		ratingBar.setRating(rating);
		ratingBar2.setRating(rating);
	}
	
	/**
	 * Creates the dialog once per fragment for the current recipeId, and wires its rating callback
	 * to refresh both rating bars and the counters.
	 */
	protected RecipeVoteModalDialog getVoteModalDialog(){
		if(voteModalDialog == null){
			voteModalDialog = new RecipeVoteModalDialog(getActivity(),recipeId);
			voteModalDialog.setOnRateListener(new RecipeVoteModalDialog.OnRateListener() {
				
				@Override
				public void onRate(float rating, int votesCount) {
					updateRatingUI(rating, votesCount);
				}
			});
		}
		return voteModalDialog;
	}		
	public void showRecipeVoteDialog(){
		Account account = Application.getInstance().getAccount();
		// An account that is not signed in gets the login-required dialog instead of the vote
		// dialog.
		if(!account.isAutorized()){
			account.showDialogLoginRequire(getActivity());
		} else {
			getVoteModalDialog().show();
		}
	}
	
	@Override
	public void onClick(View clikView){
		switch(clikView.getId()){
			case R.id.rateRecipeButton:
				showRecipeVoteDialog();
				// Tracked on every click, including clicks that only led to the login prompt.
				Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "rateDialog", "show_recipeId:" + String.valueOf(recipeId), "", 1);
			break;
			
			case R.id.addToFavoriteButton:
				// Toggles on the tag set in loadRecipe: true removes the recipe from favorites,
				// false adds it, and text, tag and toast follow the new state.
				if((Boolean)clikView.getTag()){
					Application.getInstance().getDB().markForDeleteInFavorite(recipeId);
					((TextView)clikView).setText(R.string.buttonAddToFavorite);
					clikView.setTag(false);
					
					
					Utils.showToast(getResources().getString(R.string.recipeInfoRecipeDeletedFromFavorites));
					Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "favorite", "delete_"+String.valueOf(recipeId), "", 1);
				} else {
					Application.getInstance().getDB().addToFavorite(recipeId);
					((TextView)clikView).setText(R.string.buttonRemoveToFavorite);
					clikView.setTag(true);
					
					Utils.showToast(getResources().getString(R.string.recipeInfoRecipeAddedToFavorites));
					Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "favorite", "add_"+String.valueOf(recipeId), "", 1);
				}
			break;
			
			case R.id.addToRecipeMenuButton:
				showRecipeMenuCategoryDialog();
				
			break;
		}
	}
	
	protected void showRecipeMenuCategoryDialog(){
		RecipeMenuSelectCategoryModalDialog dialog = new RecipeMenuSelectCategoryModalDialog(getActivity());
		dialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any button dismisses the dialog; only buttonOk adds the recipe, using the
				// category the dialog reports.
				dialog.dismiss();
				if(v.getId()==R.id.buttonOk){
					addRecipeToMenu(dialog.getSelectedCategoryId());
				}
			}
		});
		dialog.show();
	}
	
	protected void addRecipeToMenu(String categoryid){
		// A null or empty category id shows the error toast without making the remote request.
		if(categoryid!=null && categoryid.length()>0){
			RecipeMenuData data = (RecipeMenuData)Factory.getRemoteData(RecipeMenuData.class);
			// Only the category id and recipe id are passed, with the other fields left null; the
			// outcome is reported only as a success or error toast.
			data.updateCategory(categoryid, null,null, recipeId, null, new RecipeMenuData.OnChangeCategoryDataListener() {
				@Override
				public void onChange(RecipeMenu.Category category) {
					Utils.showToast(R.string.recipeInfo_RecipeAddedToMenu);
				}
				@Override
				public void onError() {
					Utils.showToast(R.string.recipeInfo_RecipeAddToMenuError);
				}
			});
		} else {
			Utils.showToast(R.string.recipeInfo_RecipeAddToMenuError);
		}
	}
	
	
	@Override
    public void onDestroy(){
		// Assumes onActivityCreated ran, because ingredients, recipeNotes and preparationProcess
		// are used without null checks. The image loader's whole memory cache is cleared, not just
		// this recipe's images.
		Application.getInstance().wakeLockRelease();
		
		ingredients.destroyDrawingCache();
		ingredients = null;
		recipeNotes.destroyDrawingCache();
		recipeNotes = null;
		preparationProcess.onDestroy();
		preparationProcess = null;
		ImageLoader.getInstance().clearMemoryCache();
        System.gc();
        
		super.onDestroy();
	}
}
