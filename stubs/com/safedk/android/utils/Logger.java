package com.safedk.android.utils;

/**
 * Stand-in for the SafeDK logging helper that instrumented ad code calls: it writes to the Android log.
 */
public class Logger {
    public static void d(String message) {
        android.util.Log.d("SafeDK", message);
    }
}
