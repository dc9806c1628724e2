/*
 * Holds one permission string constant naming the app's C2D_MESSAGE permission.
 */
package com.sytatro.AD;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.sytatro.bestrecipes.permission.C2D_MESSAGE";
    }
}
