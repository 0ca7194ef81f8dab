package com.almero.app.aotnotepad;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
