/*
 * Adds a CommentListFragment made with no arguments under the last-comments title.
 */
package com.sytatro.bestrecipes;

import android.os.Bundle;

import com.sytatro.bestrecipes.view.PageView;
import com.sytatro.comments.CommentListFragment;

/** The newest comments of all recipes: the comment list without a recipe. */
public class LastCommentsListActivity extends AbstractActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.fragment_content, PageView.PAGECONTENT_TYPE_LINEAR);
		getSupportActionBar().setTitle(R.string.theme2main_buttonLastComments);
		// Only on first creation: after recreation the restored fragment is already in the
		// container, and adding again would stack a second list.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragmentContent, new CommentListFragment()).commit();
		}
	}
}
