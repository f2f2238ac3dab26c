package util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A Handler on its own background thread, for delayed work off the main thread.
 */
public abstract class ThreadUtils {
    private static Handler handler;

    public static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("ThreadUtils");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}
