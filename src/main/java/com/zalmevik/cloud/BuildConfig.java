package com.zalmevik.cloud;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
