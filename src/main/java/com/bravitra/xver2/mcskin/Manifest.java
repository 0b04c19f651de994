/*
 * Declares one permission-name constant, SCREEN_UNLOCKER, under this package's name.
 */
package com.bravitra.xver2.mcskin;

public final class Manifest {

    public static final class permission {
        public static final String SCREEN_UNLOCKER = "com.bravitra.xver2.mcskin.SCREEN_UNLOCKER";
    }
}
