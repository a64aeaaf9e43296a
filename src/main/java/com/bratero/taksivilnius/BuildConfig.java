package com.bratero.taksivilnius;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
