package com.bravitra.xver2.mcskin;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
