/*
 * Implements Cache by forwarding every call to the StorageManager singleton, keeping no state of
 * its own.
 */
package cache;

import android.content.Context;

import util.StorageManager;

class CacheImpl implements Cache {


    /**
     * Creating an instance initialises StorageManager with this context, which must happen before
     * any call reaches StorageManager through this class. CacheProvider.init creates one on each
     * call, so StorageManager is initialised again each time.
     */
    public CacheImpl(Context context) {
        StorageManager.getInstance().init(context);
    }


    @Override
    public void putString(String key, String value) {
        StorageManager.getInstance().putString(key, value);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return StorageManager.getInstance().getLong(key, defaultValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return StorageManager.getInstance().getBoolean(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return StorageManager.getInstance().getString(key, defaultValue);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        StorageManager.getInstance().putBoolean(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        StorageManager.getInstance().putLong(key, value);
    }
}
