/*
 * Holds the fully qualified name of a custom permission as a constant.
 */
package com.renvitix.dungeonshooter.iqiyi;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.renvitix.dungeonshooter.iqiyi.permission.C2D_MESSAGE";
    }
}
