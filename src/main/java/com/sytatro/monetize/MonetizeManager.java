/*
 * Holds one lazily made instance. The instance makes info views and starts an ACTION_VIEW intent
 * for the disable-ads link.
 */
package com.sytatro.monetize;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sytatro.bestrecipes.R;

/** The disable-ads offer: the same market link as the home screen's disable-ads button. */
public class MonetizeManager {
	private static MonetizeManager instance;

	public static MonetizeManager getInstance() {
		if (instance == null) {
			instance = new MonetizeManager();
		}
		return instance;
	}

	public MonetizeInfoView getInfoView(Activity activity) {
		return new MonetizeInfoView(activity);
	}

	public void openDisableAdActivity(Activity activity) {
		// The target is the DISABLEAD_APPMARKET_LINK string of the activity's resources. The
		// premium prompt test expects exactly this intent.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getResources().getString(R.string.DISABLEAD_APPMARKET_LINK))));
	}
}
