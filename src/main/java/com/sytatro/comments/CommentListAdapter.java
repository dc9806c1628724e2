/*
 * List adapter for comment rows, ad rows and a trailing next-page button row. getItemViewType
 * gives the position just after the last content item the button type, and the base class decides
 * every other position. getViewByType and fillViewByType create and fill the button, and hand the
 * other types to the base class. The button shows only while the fragment has not marked the list
 * fully loaded and the count of non-ad items is an exact multiple of PAGE_LIMIT.
 */
package com.sytatro.comments;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sytatro.bestrecipes.ListAdapter;
import com.sytatro.bestrecipes.R;
import com.sytatro.comments.view.CommentItem;

import org.json.JSONObject;

public class CommentListAdapter extends ListAdapter {
    
    /**
     * getViewTypeCount reports 3, so the list view expects types 0, 1 and 2; the button takes 2.
     */
    protected static final int TYPE_BUTTON = 2;
    protected static final int TYPE_MAX_COUNT = 3; 

    protected View.OnClickListener onClickListener; 
    protected Boolean isFullyLoaded = false; 

    public CommentListAdapter(Context ctx) {
        super(ctx);
    }
    
    public void setButtonNextClickListsner(View.OnClickListener listener){
        this.onClickListener = listener;
    }

    public void setContentFullyLoaded(Boolean isFullyLoaded){
        // Notifying the list makes the button row be filled again, so it hides as soon as the list
        // is marked fully loaded.
        this.isFullyLoaded = isFullyLoaded; 
        this.notifyDataSetChanged();
    }
    
    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;
        // With 25 items, positions 0–24 are content and position 25 is the button. An empty list
        // never produces the button type.
        if (position == contentList.length() && contentList.length() > 0) {
            type = TYPE_BUTTON;
        } else {
            type = super.getItemViewType(position);
        }

        return type;
    }

    @Override
    protected View getContentView() {
        return new CommentItem(ctx);
    }

    @Override
    protected View fillContentView(int position, View convertView, JSONObject json) {
        ((CommentItem) convertView).setCommentInfo(json);
        return convertView;
    }

    @Override
    protected View getADView() {
        // Ad rows are empty layouts that fillADView returns unchanged, so ad entries show nothing.
        return new LinearLayout(ctx);
    }

    @Override
    protected View fillADView(int position, View convertView, JSONObject json) {
        return convertView;
    }

    @Override
    protected View getViewByType(int type, View convertView) {
        // The base class gets the first chance; the button is built only for a type it returns
        // null for.
        View view = super.getViewByType(type, convertView);
        if (view == null) {
            switch (type) {
            case TYPE_BUTTON:
                view = getButtonView();
                break;
            default:
                break;
            }
        }
        return view;
    }

    @Override
    protected View fillViewByType(int type, int position, View convertView, JSONObject jObj) {
        View view = null;
        switch (type) {
        case TYPE_BUTTON:
            view = fillButtonView(position, convertView, jObj);
            break;
        default:
            view = super.fillViewByType(type, position, convertView, jObj);
            break;
        }
        return view;
    }

    protected View getButtonView() {
        LinearLayout convertView = new LinearLayout(ctx);

        inflater.inflate(R.layout.button_styled, convertView);

        Button btn = (Button) convertView.findViewById(R.id.button1);
        // The button gets BUTTON_NEXTPAGE_ID so that the fragment's onClick treats it as a
        // next-page request. The listener is attached only if it was set before this view was
        // created.
        btn.setId(CommentListFragment.BUTTON_NEXTPAGE_ID);
        if (onClickListener != null) {
            btn.setOnClickListener(onClickListener);
        }
        btn.setText(R.string.commentListActivity_buttonNextPage);
        btn.setGravity(Gravity.CENTER);
        return convertView;
    }

    protected View fillButtonView(int position, View convertView, JSONObject json) {
        int countItems = 0;
        // Counts only entries without "adObj", so ad rows do not affect the paging arithmetic.
        for (int i = 0; i < this.getContentList().length(); i++) {
            try {
                if (!this.getContentList().getJSONObject(i).has("adObj")) {
                    countItems++;
                }
            } catch (Exception e) {}
        }
        int remainder = (countItems % CommentListFragment.PAGE_LIMIT);
        // For example, 50 comments leave remainder 0, so the button shows unless the list is fully
        // loaded. 37 comments leave 12, so it is hidden.
        if (!isFullyLoaded && remainder <= 0) {
            convertView.setVisibility(View.VISIBLE);
        } else {
            convertView.setVisibility(View.GONE);
        }
        return convertView;
    }

}
