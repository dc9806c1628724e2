package com.sytatro.bestrecipes;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
