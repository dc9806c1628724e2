/*
 * Fragment that shows one recipe's comments a page at a time and lets an authorized user add a
 * comment. onActivityCreated reads the recipe id, installs a CommentListAdapter, restores any
 * saved state and then calls loadCommentsIfNeed, which fetches the first page only when nothing
 * was restored. Each successful load appends the records, marks the adapter fully loaded on a
 * short page, stores the server's comment count in the database and advances offset. The adapter's
 * next-page button and the add button both go through onClick. The add dialog is created lazily
 * and puts new comments at the top of the list. onSaveInstanceState keeps the offset, list
 * position, adapter items and dialog state.
 */
package com.sytatro.comments;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sytatro.account.Account;
import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.ListAdapter;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.UrlLoader;
import com.sytatro.bestrecipes.fragments.AbstractFragment;
import com.sytatro.bestrecipes2.utils.Tracker;
import com.sytatro.bestrecipes2.utils.diskcache.RecipeURI;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentListFragment extends AbstractFragment{
    protected int contentId;
    protected View fragmentView;

    protected ListView commentListView;
    protected Button buttonAddComment;
    protected TextView commentListIsEmpty;
    
    /**
     * Used as the page size: offset grows by it, a reply shorter than it ends paging, and the
     * adapter uses it to decide whether the button shows.
     */
    public static final int PAGE_LIMIT = 25;

    /**
     * How many comments have been requested so far. Zero means nothing is loaded, which is what
     * makes loadCommentsIfNeed fetch.
     */
    protected int offset = 0;

    public static final String FIELD_ADAPTER_ITEMS = "adapterItems";
    public static final String FIELD_LISTVIEW_STATE = "listViewState";
    public static final String FIELD_PAGE_OFFSET = "pageOffset";
    
    /**
     * Set as the adapter button's id and matched in onClick.
     */
    public static final int BUTTON_NEXTPAGE_ID = 0;

    protected RatingBar ratingBar;
    protected TextView recipeTitle;
    protected ImageView recipePreviewImg;
    protected TextView recipeWithStepPfotoText;
    /**
     * Key for the add-comment dialog's saved state bundle.
     */
    protected static final String INSTANCESTATE_ADDCOMMENTDIALOG = "voteDialog";
    protected AddCommentModalDialog addCommentModalDialog;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.comment_fragment_commentslist,null);
        commentListView = (ListView) fragmentView.findViewById(R.id.commentListView);
        commentListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        commentListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        buttonAddComment = (Button)fragmentView.findViewById(R.id.buttonAddComment);
        buttonAddComment.setOnClickListener(this);
        commentListIsEmpty = (TextView) fragmentView.findViewById(R.id.commentListIsEmpty);
        // fragmentView is not returned here; onActivityCreated installs it with setContentView.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    /**
     * Must run after the adapter is set, because it writes into that adapter.
     */
    protected void restoreSavedInstanceState(final Bundle savedInstanceState){
        if (savedInstanceState == null) {return;}
        int offset = savedInstanceState.getInt(FIELD_PAGE_OFFSET);
        // Only offsets above 1 are restored, so a saved 0 stays 0 and the first page is fetched
        // again, while 25 or 50 are kept.
        if(offset > 1) {
            this.offset = offset;
        }

        String adapterItems = savedInstanceState.getString(FIELD_ADAPTER_ITEMS);
        JSONArray contentList;
        // If the saved items do not parse, the method returns without restoring the list position
        // or the dialog.
        try {contentList = new JSONArray(adapterItems);} catch (Exception e) {return;}
        if(contentList != null && contentList.length() > 0){
            ((ListAdapter)commentListView.getAdapter()).setItems(contentList);
            commentListView.onRestoreInstanceState(savedInstanceState.getParcelable(FIELD_LISTVIEW_STATE));
            Bundle dialogState = savedInstanceState.getBundle(INSTANCESTATE_ADDCOMMENTDIALOG);
            if (dialogState != null) {
                // Restoring creates the dialog if it does not exist yet, so its saved text comes
                // back with it.
                this.getAddCommentModalDialog().onRestoreInstanceState(dialogState);
            } 
        }               
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(FIELD_PAGE_OFFSET, offset);
        outState.putParcelable(FIELD_LISTVIEW_STATE, commentListView.onSaveInstanceState());
        // The whole adapter list, ad entries included, is saved as a JSON string and parsed again
        // in restoreSavedInstanceState.
        outState.putString(FIELD_ADAPTER_ITEMS, ((ListAdapter)commentListView.getAdapter()).getContentList().toString());
        
        // Dialog state is saved only if the dialog was ever created.
        if(addCommentModalDialog != null){
            outState.putBundle(INSTANCESTATE_ADDCOMMENTDIALOG, this.getAddCommentModalDialog().onSaveInstanceState());
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);     
        this.setContentView(fragmentView);
        // Without arguments, or without "recipeId", contentId is 0.
        contentId = (getArguments() != null) ? getArguments().getInt("recipeId", 0) : 0;
        Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "showRecipeComments", String.valueOf(contentId), "", 1L);
        CommentListAdapter adapter = new CommentListAdapter(getActivity());
        adapter.setButtonNextClickListsner(this);
        commentListView.setAdapter(adapter);
        // Restore must come before loading, because a restored offset above 0 is what stops
        // loadCommentsIfNeed from fetching again.
        restoreSavedInstanceState(savedInstanceState);
        loadCommentsIfNeed();
    }
    
    /**
     * Fills the header from the recipe's database row. The thumbnail is loaded only when the
     * MediaVK column holds JSON with thumb_src, and parse errors are only logged. The cursor is
     * closed before the content is shown.
     */
    protected void loadRecipe(){
        Cursor cr = Application.getInstance().getDB().getRecipeById(String.valueOf(contentId));
        if (cr.moveToFirst()) {
            recipeTitle.setText(cr.getString(cr.getColumnIndex("Title")));
            ratingBar.setRating(cr.getFloat(cr.getColumnIndex("Rating")));
            String media = cr.getString(cr.getColumnIndex("MediaVK"));
            if(media.length() > 0){
                try {
                    JSONObject json = new JSONObject(media);
                    if(json.has("thumb_src")){
                        ImageLoader.getInstance().displayImage(new RecipeURI(contentId, json.getString("thumb_src")).toString(), recipePreviewImg);
                    }
                } catch (Exception e) {
                    Log.d("My", e.getMessage());
                }
                
            }
        }
        cr.close();
        
        setContentShown(true);
    }
    
    
    public void loadCommentsIfNeed(){
        // A restored list already holds its pages, so the content is shown without a request.
        if (offset > 0) {
            setContentShown(true);
            return;
        }
        loadCommentList();
    }

    
    protected void loadCommentList(){
        // Without a network the error text replaces the list, and no request is made.
        if(!Application.getInstance().getUpdater().isNetworkAvailable()){
            this.showTextMessage(R.string.commentListActivity_commentInternetError);
            setContentShown(true);
        } else{
            // The content stays hidden until one of the callbacks calls setContentShown(true).
            setContentShown(false);
            
            // The current offset is sent so that the server returns the next page after the
            // comments already shown.
            this.app.getUpdater().getUrlLoader().getJSONUrl(String.format("https://api.cookbook.example/comment/comments/?content_id=%s&content_type=recipe&appmulti_id=1&language=%s&offset=%s", contentId, app.getLanguage(), offset), new UrlLoader.OnUrlLoadJsonListener() {
                
                @Override
                public void onError(String description) {
                    Log.d("BestRecipes", description);
                    showTextMessage(R.string.commentListActivity_loadCommentsError);
                    setContentShown(true);
                }
                
                @Override
                public void onComplete(JSONObject content) {
                    commentListView.destroyDrawingCache();
                    try {
                        if(content.optString("status").equals("ok") && content.has("data")){   
                            JSONArray items = content.getJSONObject("data").getJSONArray("records");
                            // A full page of 25 may mean more exist; a page of 10 ends paging and
                            // hides the button. This flag is set before the items are added.
                            if(items.length() < PAGE_LIMIT){
                                ((CommentListAdapter)commentListView.getAdapter()).setContentFullyLoaded(true);
                            }
                            ((CommentListAdapter)commentListView.getAdapter()).addItems(items);
                            // Stores the server's total count for this recipe in the local
                            // database.
                            Application.getInstance().getDB().updateRecipeCommentsCount(contentId, content.getJSONObject("data").getInt("count"));
                            // Offset advances only after a successful reply, so a failed load is
                            // retried at the same offset by the next button press.
                            offset = offset + PAGE_LIMIT;
                        }
                    } catch (Exception e) {}
                    // The list is shown only when the adapter reports more than one row; otherwise
                    // the empty message replaces it.
                    if(commentListView.getAdapter().getCount() > 1){
                        showCommentList();
                    } else{
                        showTextMessage(R.string.commentListActivity_commentListIsEmpty);
                    }
                    setContentShown(true);
                    
                }
            });
        }
    }
    
    protected void showTextMessage(int stringId){
        commentListIsEmpty.setText(stringId);
        commentListView.setVisibility(View.GONE);
        commentListIsEmpty.setVisibility(View.VISIBLE);
    }
    protected void showCommentList(){
        commentListIsEmpty.setVisibility(View.GONE);
        commentListView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Creates the dialog once per fragment. Its listener puts each new comment at the top and
     * shows the list, which replaces an empty message if one was showing.
     */
    protected AddCommentModalDialog getAddCommentModalDialog(){
        if(addCommentModalDialog == null){
            addCommentModalDialog = new AddCommentModalDialog(this.getActivity(), contentId);
            addCommentModalDialog.setOnAddListener(new AddCommentModalDialog.OnAddCommentListener() {
                
                @Override
                public void onAddComment(JSONObject commentInfo) {
                    ((CommentListAdapter)commentListView.getAdapter()).prependItem(commentInfo);
                    showCommentList();
                }
            });
        }
        return addCommentModalDialog;
    }
    
    public void showAddCommentDialog(){
        Account account = app.getAccount();
        // Users who are not authorized get the login prompt instead of the dialog.
        if(account.isAutorized()){
            this.getAddCommentModalDialog().show();
        } else{
            account.showDialogLoginRequire(this.getActivity());
        }
    }
    
    @Override
    public void onClick(View clikView) {
        switch (clikView.getId()) {
        case CommentListFragment.BUTTON_NEXTPAGE_ID:
            loadCommentList();
            break;
        case R.id.buttonAddComment:
            showAddCommentDialog();
            Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "addComment", "click:"+contentId, "", 1L);
            break;
        default:
            break;
        }
    }

    @Override
    public void onDestroy() {
        // Clears the image loader's memory cache, which also holds the thumbnail that loadRecipe
        // displays, before the base teardown.
        ImageLoader.getInstance().clearMemoryCache();
        System.gc();
        super.onDestroy();
    }
}
