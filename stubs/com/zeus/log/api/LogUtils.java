package com.zeus.log.api;

import android.util.Log;

/**
 * Stand-in for the publisher SDK's log helper: it writes to android.util.Log under the caller's
 * tag.
 */
public class LogUtils {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
