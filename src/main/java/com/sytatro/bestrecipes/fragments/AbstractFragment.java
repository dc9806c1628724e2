package com.sytatro.bestrecipes.fragments;

import android.view.View;

import com.devspark.progressfragment.SherlockProgressFragment;
import com.sytatro.bestrecipes.Application;

/** Base of the screens that FragmentContentActivity hosts. */
public class AbstractFragment extends SherlockProgressFragment implements View.OnClickListener {
	protected Application app = Application.getInstance();

	/** Returns true when the fragment has handled the back press itself. */
	public boolean onBackPressed() {
		return false;
	}

	public void init() {
		init(false);
	}

	/** Loads the fragment's content; a reload first clears what is shown. */
	public void init(Boolean reInit) {
		if (reInit) {
			clearFragment();
		}
	}

	public void clearFragment() {
	}

	@Override
	public void onClick(View view) {
	}
}
