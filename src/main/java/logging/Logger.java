package logging;

import android.util.Log;

/**
 * Logging shared by the tracking, A/B test and ranking code. It is disabled by default;
 * common.Logger.setEnabled switches it together with common.Logger.
 */
public abstract class Logger {
    static boolean enabled = false;
    static String TAG = "YFSdk";

    public static void debug(final String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }

    public static void info(final String message) {
        if (enabled) {
            Log.i(TAG, message);
        }
    }

    public static void warn(final String message) {
        if (enabled) {
            Log.w(TAG, message);
        }
    }

    public static void error(final String message) {
        if (enabled) {
            Log.e(TAG, message);
        }
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }
}
