// Stand-in for the melmelix ad view (not served by any registry): an empty view that shows no ad.
package com.melmelix.lib;

import android.content.Context;
import android.view.View;

public class SADView extends View {
	public SADView(Context context, String appId) {
		super(context);
		setVisibility(GONE);
	}

	/** Requests nothing: the stand-in has no ad to show. */
	public void loadAd(String language) {
	}
}
