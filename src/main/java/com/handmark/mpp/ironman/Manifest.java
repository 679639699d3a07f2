/*
 * Holds the application's C2D_MESSAGE permission name as a string constant.
 */
package com.handmark.mpp.ironman;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.handmark.mpp.ironman"
                +".permission.C2D_MESSAGE";
    }
}
