package com.norvinex.chinatunnel;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
