package com.norvezo.app.listing.openhouse.tcd;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
