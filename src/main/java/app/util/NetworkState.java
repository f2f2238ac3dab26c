/*
 * Answers whether the device has a connected network through one shared ConnectivityManager.
 * getInstance(context) builds the single instance from the application context, so a short-lived
 * context is not held; getInstance() only returns what was built and is null before that.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network. getInstance(context) must run once before
 * getInstance().
 */
public class NetworkState {
    private static NetworkState instance;
    private final ConnectivityManager connectivityManager;

    private NetworkState(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static synchronized NetworkState getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkState(context.getApplicationContext());
        }
        return instance;
    }

    public static NetworkState getInstance() {
        return instance;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network gives null info, which counts as unavailable.
        return info != null && info.isConnected();
    }
}
