package com.briveza.truckstop;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
