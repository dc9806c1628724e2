/*
 * Holds the app's custom permission name as one string constant.
 */
package com.sytatro.Share;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.sytatro.bestrecipes.permission.C2D_MESSAGE";
    }
}
