/*
 * Declares one permission-name constant, SCREEN_UNLOCKER, under this package's name.
 */
package com.google.android.gms.maps;

public final class Manifest {

    public static final class permission {
        public static final String SCREEN_UNLOCKER = "com.bravitra.xver2.mcskin.SCREEN_UNLOCKER";
    }
}
