package com.galrodex.dominoeslive;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
