package com.dranerel.koloniigo.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
