/*
 * Holds the string constant naming this app's C2D_MESSAGE permission.
 */
package com.pelnonix.android.ypmobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pelnonix.android.ypmobile.permission.C2D_MESSAGE";
    }
}
