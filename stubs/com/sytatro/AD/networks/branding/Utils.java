// Stand-in for the in-house branding ad network's internals (an outside service): shows no ad, so
// it caches no image, loads no HTML, fills no banner and makes no section layout.
package com.sytatro.AD.networks.branding;

import android.app.Activity;
import android.view.ViewGroup;

import com.sytatro.AD.networks.Branding;

public class Utils {
	public interface OnLoadHtmlListener {
		void onLoad(String base64HtmlContent);
	}

	public static void cachePreloadImages(AdUnit adUnit) {
	}

	/** No ad content is had, so the listener is never called. */
	public static void getBase64HtmlContent(Activity activity, AdUnitItem item, OnLoadHtmlListener listener) {
	}

	public static void fillViewBanner(Branding branding, String type, Activity activity, ViewGroup layout, int windowWidth) {
	}

	/** Null: the stand-in has no section to show. */
	public static ViewGroup createSectionLayout(Activity activity) {
		return null;
	}
}
