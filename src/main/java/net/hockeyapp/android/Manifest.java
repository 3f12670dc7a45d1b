/*
 * Holds the C2D_MESSAGE permission name as a string constant for this package.
 */
package net.hockeyapp.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.jalmevik.crashfight.permission.C2D_MESSAGE";
    }
}
