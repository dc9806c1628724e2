// Stand-in for the devspark progress-fragment library (not served by any registry): a SherlockFragment
// whose view holds a progress container, a content container and an empty text, switched for real.
package com.devspark.progressfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.sytatro.bestrecipes.R;

public class SherlockProgressFragment extends SherlockFragment {
	private View contentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_progress, container, false);
	}

	@Override
	public void onDestroyView() {
		contentView = null;
		super.onDestroyView();
	}

	/** Puts the view into the content container, in place of the one set before. */
	public void setContentView(View view) {
		ViewGroup container = (ViewGroup) getView().findViewById(R.id.content_container);
		if (contentView != null) {
			container.removeView(contentView);
		}
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view, 0);
		contentView = view;
	}

	/** Shows the content container (true) or the progress container (false). */
	public void setContentShown(boolean shown) {
		getView().findViewById(R.id.progress_container).setVisibility(shown ? View.GONE : View.VISIBLE);
		getView().findViewById(R.id.content_container).setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	public void setEmptyText(int resId) {
		((TextView) getView().findViewById(android.R.id.empty)).setText(resId);
	}

	/** Shows the empty text instead of the content view (true), or the content view again. */
	public void setContentEmpty(boolean empty) {
		getView().findViewById(android.R.id.empty).setVisibility(empty ? View.VISIBLE : View.GONE);
		if (contentView != null) {
			contentView.setVisibility(empty ? View.GONE : View.VISIBLE);
		}
	}
}
