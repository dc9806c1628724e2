// Stand-in for the in-house branding ad network's internals (an outside service): one ad of a unit.
package com.sytatro.AD.networks.branding;

import java.io.Serializable;

public class AdUnitItem implements Serializable {
	public String id, type, img_320, img_480, img_640, bgcolor, url, iframeUrl, iframeUrlOldDevices, closeButton, precache;
	public int iframeheight_320, iframeheight_480, iframeheight_640;
}
