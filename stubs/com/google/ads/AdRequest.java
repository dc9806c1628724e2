package com.google.ads;

/** Stand-in for an AdMob ad request: carries nothing. */
public class AdRequest {
}
