package com.devspark.progressfragment;

public final class Manifest {
  public static final class permission {
    /**
     * The permission name uses the com.sytatro.bestrecipes prefix, not this package.
     */
    public static final String C2D_MESSAGE = "com.sytatro.bestrecipes.permission.C2D_MESSAGE";
  }
}
