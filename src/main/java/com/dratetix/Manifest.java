/*
 * Exposes one custom permission name as a string constant under permission.
 */
package com.dratetix;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.dratetix.permission.C2D_MESSAGE";
    }
}
