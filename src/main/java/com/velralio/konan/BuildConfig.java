package com.velralio.konan;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
