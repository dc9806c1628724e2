// Stand-in for the in-house branding ad network's internals (an outside service): the ad units
// that the network's options list.
package com.sytatro.AD.networks.branding;

import java.util.ArrayList;
import java.util.Random;

public class AdUnit {
	public ArrayList<AdUnitItem> bannerList = new ArrayList<AdUnitItem>();

	/** One of the unit's items, taken in turn at random. */
	public AdUnitItem getAdItem() {
		return bannerList.get(new Random().nextInt(bannerList.size()));
	}
}
