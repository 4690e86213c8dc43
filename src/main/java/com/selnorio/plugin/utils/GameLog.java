/*
 * Thin wrappers that log info, debug and warning messages under the fixed tag GameSDK.
 */
package com.selnorio.plugin.utils;

import android.util.Log;

public class GameLog {
    private static final String TAG = "GameSDK";

    public static void log_i(String msg) {
        Log.i(TAG, msg);
    }

    public static void log_d(String msg) {
        Log.d(TAG, msg);
    }

    public static void log_w(String msg) {
        Log.w(TAG, msg);
    }
}
