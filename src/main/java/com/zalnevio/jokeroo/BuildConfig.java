package com.zalnevio.jokeroo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
