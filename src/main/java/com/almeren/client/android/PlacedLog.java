/*
 * Static wrappers over Android's error log; the variant that takes an exception also logs its
 * stack trace.
 */
package com.almeren.client.android;

import android.util.Log;

/**
 * Logging of the demographic data.
 */
public class PlacedLog {

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logException(String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }
}
