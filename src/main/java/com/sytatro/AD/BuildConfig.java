package com.sytatro.AD;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
