package com.fenrivio;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
