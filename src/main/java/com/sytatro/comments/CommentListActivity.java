/*
 * Activity that hosts the comments screen: onCreate passes a content layout and a linear page type
 * to AbstractActivity's setup and logs a page view. Its click handler does nothing, and onDestroy
 * asks for garbage collection before the base teardown.
 */
package com.sytatro.comments;

import android.os.Bundle;
import android.view.View;

import com.sytatro.bestrecipes.AbstractActivity;
import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.view.PageView;
import com.sytatro.bestrecipes2.utils.Tracker;

public class CommentListActivity extends AbstractActivity implements View.OnClickListener {
    
    public static final String FIELD_NAME_COMENTS_COUNT = "commentsCount";
    public static final String FIELD_NAME_CONTENT_ID = "contentId";
    protected static final int COMMENT_DIALOG_ACTIVITY = 11;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.fragment_content, PageView.PAGECONTENT_TYPE_LINEAR);
        Application.getInstance().getTracker().trackPageView(Tracker.TrackerName.APP_TRACKER, "/account/commentListActivity");
    }
    
    @Override
    public void onClick(View clikView) {
    }

    
    @Override
    protected void onDestroy() {
        // System.gc() is only a request to the runtime, made before super.onDestroy runs.
        System.gc();
        super.onDestroy();
    }
}
