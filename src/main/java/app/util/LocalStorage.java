/*
 * Wraps one SharedPreferences file as a single shared store. Reads fall back to fixed defaults,
 * and each write applies one key at once.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The tracker's key-value store, in SharedPreferences. getInstance(context) must run once before
 * getInstance().
 */
public class LocalStorage {
    /**
     * Set once by getInstance(context); the no-argument getInstance returns null until then.
     */
    private static LocalStorage instance;
    private final SharedPreferences preferences;

    private LocalStorage(Context context) {
        preferences = context.getSharedPreferences("yf_local_storage", Context.MODE_PRIVATE);
    }

    /**
     * Only the first context is used; later calls get the same store, whatever context they pass.
     */
    public static synchronized LocalStorage getInstance(Context context) {
        if (instance == null) {
            instance = new LocalStorage(context.getApplicationContext());
        }
        return instance;
    }

    public static LocalStorage getInstance() {
        return instance;
    }

    public String getString(String key) {
        // A missing key gives "", so callers test for empty rather than null.
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply makes the value visible to reads at once and writes it to disk in the background.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        // A missing key gives 0.
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
