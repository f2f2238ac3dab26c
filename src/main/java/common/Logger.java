package common;

import android.util.Log;

/**
 * Sends debug messages to Android's log under one tag, prefixed with the calling file and line.
 * These are found from the stack each time a message is logged. The caller details are held in
 * shared static fields that debug fills just before formatMessage reads them.
 */
public abstract class Logger {
    static boolean enabled = false;
    static int callerLine;
    static String TAG = "YFRemoteConfig";
    static String callerMethod;
    static String callerFile;

    private static String formatMessage(final String message) {
        return new StringBuffer()
                .append("(")
                .append(callerFile)
                .append(":")
                .append(callerLine)
                .append(")==>:")
                .append(message)
                .toString();
    }

    public static void debug(final String message) {
        if (isEnabled()) {
            // In the new Throwable's stack, index 0 is debug itself and index 1 is its caller.
            final StackTraceElement[] stack = new Throwable().getStackTrace();
            recordCaller(stack);
            Log.d(TAG, formatMessage(message));
        }
    }

    private static void recordCaller(final StackTraceElement[] stack) {
        callerFile = stack[1].getFileName();
        callerMethod = stack[1].getMethodName();
        callerLine = stack[1].getLineNumber();
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
        // The same flag is also passed on to logging.Logger.
        logging.Logger.setEnabled(enabled);
    }
}
