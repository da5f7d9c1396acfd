package com.velderia.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
