package com.mellevan.doppelkopf;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
