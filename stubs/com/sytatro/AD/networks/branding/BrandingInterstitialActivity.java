// Stand-in for the in-house branding ad network's interstitial screen (an outside service): shows
// no ad and closes.
package com.sytatro.AD.networks.branding;

import android.app.Activity;
import android.os.Bundle;

public class BrandingInterstitialActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
