package com.sytatro.AD;

import android.content.Context;

/** The same cache as bestrecipes2's SharedPrefCache (same preferences and format), kept under this name. */
public class SharedPrefCache extends com.sytatro.bestrecipes2.utils.SharedPrefCache {
	public SharedPrefCache(Context ctx) {
        super(ctx);
    }
}
