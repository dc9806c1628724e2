package com.google.ads;

/** Stand-in for the AdMob ad sizes the app names. */
public enum AdSize {
	BANNER, IAB_MRECT
}
