/*
 * Wraps android.util.Log under one tag and drops all output until setVerbose(true) is called,
 * since verbose starts off.
 */
package io.veldanix.lighthouse.utils;

import android.util.Log;

public class LHLog {
    public static final String TAG = "LIGHTHOUSE";
    /**
     * This static flag is shared by every caller in the process, so turning it on enables logging
     * for the whole library.
     */
    private static boolean sVerbose = false;

    public static void d(String m) {
        if (sVerbose) {
            Log.d(TAG, m);
        }
    }

    public static void d(Exception exception) {
        if (sVerbose) {
            Log.d(TAG, exception.getMessage(), exception);
        }
    }

    public static void e(String m) {
        if (sVerbose) {
            Log.e(TAG, m);
        }
    }

    public static void e(Exception exception) {
        if (sVerbose) {
            Log.e(TAG, exception.getMessage(), exception);
        }
    }

    public static void e(Error error) {
        if (sVerbose) {
            Log.e(TAG, error.getMessage(), error);
        }
    }

    public static boolean isVerbose() {
        return sVerbose;
    }

    public static void setVerbose(boolean verbose) {
        LHLog.sVerbose = verbose;
    }
}
