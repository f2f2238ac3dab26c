/*
 * Wraps the SharedPreferences file yf_abtest_cache behind one instance with typed string, long and
 * boolean accessors, each returning the given default when the key is absent.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The A/B test cache's key-value store, in SharedPreferences. init must run before the first
 * read or write.
 */
public class StorageManager {
    private static final StorageManager instance = new StorageManager();
    /**
     * Null until init, so any read or write before it throws NullPointerException; calling init
     * again points at the same file.
     */
    private SharedPreferences preferences;

    public static StorageManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        preferences = context.getSharedPreferences("yf_abtest_cache", Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, but reads in this process see the new value at
        // once.
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
}
